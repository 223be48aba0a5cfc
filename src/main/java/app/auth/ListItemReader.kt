package app.auth

import java.util.ArrayList

object ListItemReader {
    @JvmStatic
    fun getItem(list: ArrayList<String>?, index: Int, trigger: String?): String {
        list!!
        return list[index] ?: throw NullPointerException("$trigger must not be null")
    }
}
