/*
 * Returns list[index] after asserting both lists are non-null; alt is checked but never read, and
 * a bad index throws.
 */
package support

import java.util.ArrayList

object ListHelper {
    @JvmStatic
    fun getItem(list: ArrayList<String>?, alt: ArrayList<String>?, index: Int, name: String?): String {
        list!!
        alt!!
        return list[index] ?: throw NullPointerException("$name must not be null")
    }
}
