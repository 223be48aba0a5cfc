/*
 * Subclassing TypeToken captures HashMap<String?, String?>? so Gson can deserialize JSON into that
 * map type.
 */
package widget

import com.google.gson.reflect.TypeToken

class StringMapTypeToken : TypeToken<HashMap<String?, String?>?>()
