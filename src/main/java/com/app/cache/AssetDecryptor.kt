/*
 * Decrypts packaged assets with AES in CBC mode, using the UTF-8 bytes of the shared aesKey as
 * both key and IV. decryptAsset picks a locale folder under a configured asset path, reads its
 * first file as Base64 text and returns the decrypted string. cacheAsset decrypts the first file
 * of a named folder into the app cache directory and returns that File. Both read folder names
 * from LoginSession.instance.keyNames and log failures through DebugLog instead of throwing.
 */
package com.app.cache

import android.content.Context
import android.util.Base64
import app.dialog.DialogHelper
import com.sdk.core.LoginSession
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AssetDecryptor {

    /**
     * The same bytes serve as key and IV in both methods, so the text must encode to exactly 16
     * bytes for the cipher to initialise.
     */
    var aesKey = ""

    /**
     * Returns the decrypted text of the chosen locale's asset. If decryption throws, it returns
     * the Base64 text as read. If an earlier step throws, it returns whatever was read so far,
     * which may be empty. An empty language means the device locale is used.
     */
    fun decryptAsset(context: Context, language: String) : String {

        var resultJson = ""

        var locale: String = language

        // Reset the cached dialogs
        val dialogHelper = DialogHelper.getInstance()
        // These eight references are cleared before any loading, so they are null even when the
        // call later fails.
        dialogHelper.registerDialog = null
        dialogHelper.loginDialog = null
        dialogHelper.mainDialog = null
        dialogHelper.guideDialog = null
        dialogHelper.bindDialog = null
        dialogHelper.passwordDialog = null
        dialogHelper.agreementDialog = null
        dialogHelper.accountCentreDialog = null

        try {

            // The !! throws if keyNames is unset; the outer catch logs it and the method returns
            // an empty string.
            val keys = LoginSession.instance.keyNames!!

            if (locale.isEmpty()) {
                locale = Locale.getDefault().language
                // For one configured language, the folder name comes from the script. With no
                // script it is the country code, two listed scripts map to keys[128] and
                // keys[129], and any other script keeps the language.
                if (locale == keys[104]) {
                    val script = Locale.getDefault().script
                    locale = if (script == null || script.isEmpty()) {
                        Locale.getDefault().country
                    } else {
                        if (script == keys[176]) {
                            keys[128]
                        } else if (script == keys[177]) {
                            keys[129]
                        } else {
                            locale
                        }
                    }
                }
            }

            // The flag is set before the fallback below, so it reflects the locale that was asked
            // for even when that folder is missing.
            LoginSession.instance.isSpecialLocale = locale == keys[214]

            DebugLog.log(locale)

            // If the resolved name is not a subfolder of the base asset path, keys[105] is used as
            // the fallback locale.
            var assetNames = context.resources.assets.list(keys[102] + "/" + keys[103])
            var isContains = false
            if (assetNames != null) {
                isContains = assetNames.contains(locale)
            }
            if (!isContains) {
                locale = keys[105]
            }
            assetNames = context.resources.assets.list(keys[102] + "/" + keys[103] + "/" + locale)
            // Only the first entry listed in the locale folder is read; an empty folder throws
            // here and the method returns the empty text.
            val stream = context.resources.assets.open(keys[102] + "/" + keys[103] + "/" + locale + "/" + assetNames!![0])
            val reader = BufferedReader(InputStreamReader(stream))

            var line: String?
            while (true) {
                line = reader.readLine()
                if (line == null) {
                    break
                }
                // Line breaks are dropped, so a Base64 body split across lines is joined into one
                // string.
                resultJson += line
            }
            reader.close()
            // The locale is saved before decryption, so it is stored even when decryption later
            // fails.
            PrefsStore.instance.putString(keys[47], locale)

            val code = Base64.decode(resultJson, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE,
                SecretKeySpec(aesKey.toByteArray(charset("utf-8")), "AES"),
                IvParameterSpec(aesKey.toByteArray(charset("utf-8"))))
            try {
                // The decrypted bytes are turned into a String with the platform default charset.
                return String(cipher.doFinal(code))
            } catch (ignored: Exception) {
            }

        } catch (ex: Exception) {
            DebugLog.log(ex.message.toString())
        }

        return resultJson
    }

    /**
     * Decrypts the first file in the folder into cacheDir under the same name, or returns null on
     * any failure. A file already in the cache is returned without decrypting again, so a changed
     * asset with the same name is not picked up.
     */
    fun cacheAsset(context: Context, folder: String) : File? {
        try {

            val keys = LoginSession.instance.keyNames!!

            val folderName = keys[102] + "/" + keys[106] + "/" + folder
            val fileList = context.resources.assets.list(folderName)
            val file = File(context.cacheDir, fileList!![0])
            if (file.exists()) {
                return file
            }
            val inputStream = context.resources.assets.open(folderName + "/" + fileList[0])
            // The asset is read in 1 KB chunks into memory and decrypted in one doFinal call.
            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            inputStream.use {
                while (true) {
                    val count = inputStream.read(buffer)
                    if (count == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, count)
                }
            }
            val content = outputStream.toByteArray()
            outputStream.close()

            val cipher = Cipher.getInstance(keys[107])
            cipher.init(Cipher.DECRYPT_MODE,
                SecretKeySpec(aesKey.toByteArray(charset("utf-8")), keys[108]),
                IvParameterSpec(aesKey.toByteArray(charset("utf-8"))))
            val result = cipher.doFinal(content)
            // The file is written only once decryption succeeds, so a failed call leaves no file
            // that a later call would return as-is.
            FileOutputStream(file).use { it.write(result) }

            return file

        } catch (ex: Exception) {
            DebugLog.log(ex.message.toString())
        }

        return null
    }
}
