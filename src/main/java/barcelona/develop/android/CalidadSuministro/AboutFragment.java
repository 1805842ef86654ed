/*
 * Shows the about screen: a version label plus email, phone and web entries that each hand off to
 * another app through an implicit intent. Destroying the fragment also clears MainMenuFragment's
 * static firstLaunch flag.
 */
package barcelona.develop.android.CalidadSuministro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment {

    TextView versionText,emailText,phoneText,webText;
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is static and shared, so MainMenuFragment sees the cleared value once this
        // screen has gone.
        MainMenuFragment.firstLaunch = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container nothing is inflated and the fragment has no view.
        if (container == null) {
            return null;
        }
        super.onCreate(savedInstanceState);
        View myFragmentView;
        myFragmentView = inflater.inflate(R.layout.fragment_acercade, container, false);

        versionText = (TextView) myFragmentView.findViewById(R.id.textView7);
        emailText = (TextView) myFragmentView.findViewById(R.id.textView6);
        phoneText = (TextView) myFragmentView.findViewById(R.id.textView5);
        webText = (TextView) myFragmentView.findViewById(R.id.textView2);

        // Produces the fixed label "Versión 1.46" from literals rather than reading it from the
        // package.
        String str = "Versión " + "1" + "." + 46;
        versionText.setText(str);
        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EXTRA_EMAIL must be a String array, and the chooser lets the user pick a mail
                // app rather than opening a default one.
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_EMAIL,
                                new String[] {getString(R.string.distribuidor_email)})
                        .putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.distribuidor_email_subject))
                        .setType("text/plain");
                startActivity(Intent.createChooser(intent,
                        getString(R.string.distribuidor_email_servidor)));
            }
        });
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resource string is parsed as the whole URI, so it must carry its own scheme;
                // ACTION_DIAL opens the dialer with the number and places no call.
                Uri uri = Uri.parse("" +
                        getString(R.string.distribuidor_phone));
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            }
        });
        webText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resource string is parsed directly as the target URI of the view intent.
                String url = getString(R.string.distribuidor_web);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        return myFragmentView;
    }
}
