/*
 * Lets the user submit an email address and shows, as a long toast, whatever text comes back from
 * a form POST. onCreate wires the toolbar's back arrow to finish the activity and the send button
 * to check the field and start a SendPinTask. The task posts the email as a url-encoded form field
 * on a background thread and reads the whole response body line by line. It then hands the
 * resulting string to onPostExecute on the UI thread, which toasts it. Failures produce either the
 * default "Error" text or "Network problem".
 */
package info.fennero.android.nawrs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import info.fennero.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class restpas extends android.support.v7.app.AppCompatActivity {

    private Button sendPinButton;
    public EditText pinEmailField;

    /**
     * Static bridge so code holding a restpas reference can show a long toast through the private
     * instance method.
     */
    public static void showToastFor(final restpas restorePasswordActivity, String message) {
        restorePasswordActivity.showToast(message);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_email);
        // The toolbar must be installed as the support action bar before getSupportActionBar() can
        // return it for the home-as-up setting.
        Toolbar toolbar = (Toolbar) super.findViewById(R.id.toolbarii);
        super.setSupportActionBar(toolbar);
        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restpas.this.finish();
            }
        });
        toolbar.setSubtitle(R.string.restore_account_title);

        this.sendPinButton = (Button) super.findViewById(R.id.send_pin_button);
        this.pinEmailField = (EditText) super.findViewById(R.id.pin_email_tv);

        this.sendPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty field shows a generic "Error" toast and returns without starting a
                // request.
                if (pinEmailField.getText().length() < 1 || pinEmailField.getText() == null) {
                    restpas.showToastFor(restpas.this, "Error");
                    return;
                }
                // Each click starts a new task; the field text arrives as args[0] and is sent as
                // the "email" form parameter.
                new SendPinTask().execute(pinEmailField.getText().toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs the request off the UI thread; the String returned by doInBackground is what
     * onPostExecute toasts.
     */
    private class SendPinTask extends AsyncTask<String, String, String> {
        public String result;

        private SendPinTask() {
            super();
            // Default text returned when the request fails with a protocol error before any body
            // has been read.
            this.result = "Error";
        }

        @Override
        public String doInBackground(final String... args) {
            final HttpClient httpclient = new DefaultHttpClient();
            final HttpPost httppost = new HttpPost("https://messenger.example/rest.php");
            HttpResponse response = null;
            try {
                final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("email", args[0]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                BufferedReader reader = null;
                try {
                    // Read and connection errors here return "Network problem" at once instead of
                    // the default text.
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    reader = null;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return "Network problem";
                }
                String line = "";
                String LS = System.getProperty("line.separator");
                // Each line is appended with the platform line separator, so a body "a\nb" becomes
                // "a" LS "b" LS, with a trailing separator.
                final StringBuffer result = new StringBuffer(line);
                try {
                    while ((line = reader.readLine()) != null) {
                        result.append(line + LS);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Network problem";
                }
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only a fully read body replaces the default "Error" text.
                this.result = result.toString();
            } catch (ClientProtocolException e5) {
                return this.result;
            } catch (IOException e3) {
                return "Network problem";
            } finally {
                // The finally block shuts down the client's connection manager on every path,
                // including the early returns.
                httpclient.getConnectionManager().shutdown();
            }
            return this.result;
        }

        @Override
        public void onPostExecute(final String resultString) {
            // A non-null result string is shown as a long toast on the UI thread.
            if (resultString != null) {
                Toast.makeText(restpas.this,
                        resultString, Toast.LENGTH_LONG).show();
            }
        }
    }
}
