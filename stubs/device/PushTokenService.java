// Stand-in for Google Play services' push registration (FCM), which these machines lack: a Robolectric shadow of
// FirebaseMessaging.getToken (listed in robolectric.properties' shadows). It answers the device's registration
// token, made once per device and kept, as Play services keeps it for the app.
package device;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(FirebaseMessaging.class)
public class PushTokenService {

    @Implementation
    protected Task<String> getToken() {
        SharedPreferences device = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("device.push", Context.MODE_PRIVATE);
        String token = device.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            device.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
