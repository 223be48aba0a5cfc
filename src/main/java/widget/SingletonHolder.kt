/*
 * Declares a class whose companion holds one private nullable instance field, initially null.
 */
package widget

class SingletonHolder {
    companion object {
        private var Trn_Instance: SingletonHolder? = null
    }
}
