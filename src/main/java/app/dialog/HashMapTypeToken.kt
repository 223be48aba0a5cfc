/*
 * Gives Gson the generic type HashMap<String, String> for parsing JSON.
 */
package app.dialog

import com.google.gson.reflect.TypeToken

class HashMapTypeToken : TypeToken<HashMap<String, String>>()
