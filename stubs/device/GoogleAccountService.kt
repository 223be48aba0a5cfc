// Stand-in for the device's Google account service (the credential provider behind androidx.credentials'
// CredentialManager), which this device lacks. It signs in the device's Google account (an id made once
// per device) for a Google ID token request, with an ID token kept until the app clears its credential
// state. It offers no other credentials.
package device

import android.app.PendingIntent
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PrepareGetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.Executor

class GoogleAccountService(context: Context) : CredentialManager {
    private val device = context.getSharedPreferences("device.google.account", Context.MODE_PRIVATE)

    private fun made(key: String) = device.getString(key, null)
        ?: UUID.randomUUID().toString().replace("-", "").also { device.edit().putString(key, it).apply() }

    /** The id is the account's address; the token is "<account>.<nonce>", a new nonce after each clear. */
    override fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        if (request.credentialOptions.none { it is GetGoogleIdOption }) {
            executor.execute { callback.onError(NoCredentialException("no Google ID token requested")) }
            return
        }
        val account = made("id")
        val credential = GoogleIdTokenCredential.Builder()
            .setId("$account@gmail.com")
            .setDisplayName("Google ${account.take(6)}")
            .setIdToken("$account.${made("nonce")}")
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun clearCredentialStateAsync(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        device.edit().remove("nonce").apply()
        executor.execute { callback.onResult(null) }
    }

    override fun getCredentialAsync(
        context: Context,
        pendingGetCredentialHandle: PrepareGetCredentialResponse.PendingGetCredentialHandle,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) = executor.execute { callback.onError(GetCredentialUnsupportedException()) }

    override fun prepareGetCredentialAsync(
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<PrepareGetCredentialResponse, GetCredentialException>
    ) = executor.execute { callback.onError(GetCredentialUnsupportedException()) }

    override fun createCredentialAsync(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    /**
     * Throws UnsupportedOperationException in this stub, unlike CredentialManager, which returns a
     * PendingIntent that opens the settings screen where the user enables a credential provider.
     */
    override fun createSettingsPendingIntent(): PendingIntent = throw UnsupportedOperationException("no settings page here")
}
