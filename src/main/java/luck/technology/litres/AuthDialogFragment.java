/*
 * Login dialog that reports to a target fragment through onActivityResult with REQ_CODE. It
 * pre-fills saved credentials and submits them at once when both exist. OK runs an AuthLoader with
 * the typed values and disables the inputs. When it finishes, success dismisses the dialog, sends
 * RESULT_OK and saves the credentials that were sent; failure shows a message and clears the saved
 * ones only on an explicit auth failure. Cancelling sends RESULT_CANCELED.
 */
package luck.technology.litres;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;

import luck.technology.easyreader.R;

public class AuthDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Map<String, String>> {

    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    /**
     * Instance-state key for initialized, so a recreated dialog keeps using restartLoader.
     */
    private static final String INITIALIZED = AuthDialogFragment.class.getName() + ":init";

    static final String MESSAGE = "message";
    static final String RESULT = "result";
    static final int REQ_CODE = 1;

    private EditText loginEditText;
    private EditText passwordEditText;
    private Button okButton;
    private String login;
    private String password;
    /**
     * False until a load finishes. The first OK uses initLoader and later ones use restartLoader,
     * because initLoader on an existing loader reuses it instead of trying the new credentials.
     */
    private boolean initialized = false;

    /**
     * The dialog is shown with the target's fragment manager and tagged with this class name;
     * targetFragment later receives the result.
     */
    public static void show(String message, Fragment targetFragment) {
        FragmentManager fragmentManager = targetFragment.getFragmentManager();
        AuthDialogFragment fragment = new AuthDialogFragment();
        fragment.setTargetFragment(targetFragment, REQ_CODE);
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        fragment.show(fragmentManager, AuthDialogFragment.class.getName());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            initialized = savedInstanceState.getBoolean(INITIALIZED);
        }
        final View view = View.inflate(getActivity(), R.layout.fragment_auth, null);
        loginEditText = (EditText) view.findViewById(R.id.loginEdit);
        passwordEditText = (EditText) view.findViewById(R.id.passwordEdit);
        // storeCredential and clearCredential use this same private preferences file, named after
        // the class.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                AuthDialogFragment.class.getSimpleName(),
                Context.MODE_PRIVATE);
        login = sharedPreferences.getString(LOGIN, null);
        password = sharedPreferences.getString(PASSWORD, null);
        if (login != null && password != null) {
            loginEditText.setText(login);
            passwordEditText.setText(password);
        }
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.litres_auth)
                .setView(view)
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The button only exists once the dialog is shown, so it is wired here; okButton
                // is needed by disableViews and enableViews.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                okButton = b;
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String login = loginEditText.getText().toString();
                        String password = passwordEditText.getText().toString();
                        Bundle args = new Bundle();
                        args.putString(LOGIN, login);
                        args.putString(PASSWORD, password);
                        if (!initialized) {
                            getLoaderManager().initLoader(0, args, AuthDialogFragment.this);
                        } else {
                            getLoaderManager().restartLoader(0, args, AuthDialogFragment.this);
                        }
                        ((AlertDialog) dialog).setMessage(getString(R.string.litres_logging_in));
                        disableViews();
                    }
                });
                // Saved credentials: log in automatically
                if (login != null && password != null) {
                    b.performClick();
                }
            }
        });

        return dialog;
    }

    /**
     * Saves the login and password fields; null values clear the stored entries.
     */
    private void storeCredential() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                AuthDialogFragment.class.getSimpleName(),
                Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString(PASSWORD, password)
                .putString(LOGIN, login)
                .apply();
    }

    /**
     * Static so it needs only a Context, not a shown dialog.
     */
    public static void clearCredential(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                AuthDialogFragment.class.getSimpleName(),
                Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString(PASSWORD, null)
                .putString(LOGIN, null)
                .apply();
    }

    private void disableViews() {
        loginEditText.setEnabled(false);
        passwordEditText.setEnabled(false);
        okButton.setEnabled(false);
    }

    private void enableViews() {
        loginEditText.setEnabled(true);
        passwordEditText.setEnabled(true);
        okButton.setEnabled(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Fragment fragment = getTargetFragment();
        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    @Override
    public Loader<Map<String, String>> onCreateLoader(int id, Bundle args) {
        return new AuthLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<Map<String, String>> loader, Map<String, String> data) {
        initialized = true;
        Fragment fragment = getTargetFragment();
        enableViews();
        // data null means the request gave no response, while AUTH_FAIL under the "" key means the
        // server rejected the credentials.
        boolean authFail = data != null && LitresNetwork.AUTH_FAIL.equalsIgnoreCase(data.get(""));
        boolean result = (data != null) && !authFail;
        if (result) {
            // Allows state loss because the result can arrive after the host has saved its state.
            dismissAllowingStateLoss();
            Intent intent = new Intent().putExtra(RESULT, true);
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            // The saved credentials are those sent with the request, read from the loader's args,
            // not what is in the edit fields now.
            login = ((LitresLoader) loader).args.getString(LOGIN);
            password = ((LitresLoader) loader).args.getString(PASSWORD);
            storeCredential();
        } else {
            ((AlertDialog) getDialog()).setMessage(getString(R.string.litres_auth_fail));
            // Only an explicit rejection removes the saved credentials; a failed request keeps
            // them.
            if (authFail) {
                login = null;
                password = null;
                storeCredential();
            }

        }
        if (data == null) {
            LitresLoader.showError(loader);
        } else {
            Log.d(AuthDialogFragment.class.getSimpleName(), data.get(""));
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, String>> loader) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INITIALIZED, initialized);
    }

    private static class AuthLoader extends LitresLoader<Map<String, String>> {

        /**
         * Sets the credentials on the shared LitresNetwork instance before loading starts;
         * onStartLoading then authenticates with them.
         */
        AuthLoader(Context context, Bundle args) {
            super(context, args);
            String login = args.getString(LOGIN);
            String password = args.getString(PASSWORD);
            LitresNetwork.getInstance().setUsername(login);
            LitresNetwork.getInstance().setPassword(password);
        }

        @Override
        protected void onStartLoading() {
            LitresNetwork.getInstance().authenticate(listener);
        }
    }

}
