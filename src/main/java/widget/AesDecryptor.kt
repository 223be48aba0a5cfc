/*
 * Decrypts Base64 AES/CBC text with a key taken from AssetDecryptor.aesKey and returns the UTF-8
 * plaintext, or the input string unchanged when the final decryption step fails.
 */
package widget

import android.util.Base64
import com.app.cache.AssetDecryptor
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesDecryptor {
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(str: String): String {
        val rawArray = Base64.decode(str, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKey = SecretKeySpec(AssetDecryptor.aesKey.toByteArray(Charsets.UTF_8), "AES")
        // 将字符串转换为IvParameterSpec
        val ivParameterSpec = IvParameterSpec(AssetDecryptor.aesKey.toByteArray(Charsets.UTF_8))
        // Errors raised while building or initializing the cipher propagate as the declared
        // exceptions. Only failures from doFinal below, such as bad padding, fall back to
        // returning the original string.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)
        try {
            val byteArray = cipher.doFinal(rawArray)
            val adapString = String(byteArray, Charsets.UTF_8)
            return adapString
        } catch (e: Exception) {
            return str
        }
    }
}
