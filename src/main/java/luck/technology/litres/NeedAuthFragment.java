/*
 * Base for screens that need a session. When the view is created with no sid, it opens the login
 * dialog; otherwise it starts loader loaderId. The dialog's result either leaves the screen or
 * loads. Subclasses supply onCreateLoader. A failed load reopens the dialog on AuthFailException
 * and shows a generic error otherwise.
 */
package luck.technology.litres;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NeedAuthFragment<T> extends Fragment implements LoaderManager.LoaderCallbacks<T> {
    protected boolean authOnCreateView = true;
    protected boolean initLoaderOnCreateView = true;
    protected Bundle loaderArgs = null;
    protected int loaderId = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With authOnCreateView false, a missing sid falls through to the loader branch. When the
        // fragment is restored from saved state, the dialog is not shown again here.
        if (TextUtils.isEmpty(LitresNetwork.getInstance().getSid()) && authOnCreateView) {
            if (savedInstanceState == null) {
                AuthDialogFragment.show("", this);
            }
        } else if (initLoaderOnCreateView) {
            getLoaderManager().initLoader(loaderId, loaderArgs, this);
        }
        // Subclasses inflate their own view after calling this for its side effects.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A cancelled login leaves this screen; a successful one loads, or reloads if a loader
            // already exists.
            case AuthDialogFragment.REQ_CODE:
                if (resultCode == Activity.RESULT_CANCELED) {
                    getFragmentManager().popBackStack();
                } else if (resultCode == Activity.RESULT_OK) {
                    Loader loader = getLoaderManager().getLoader(loaderId);
                    if (loader == null) {
                        getLoaderManager().initLoader(loaderId, loaderArgs, this);
                    } else {
                        getLoaderManager().restartLoader(loaderId, loaderArgs, this);
                    }
                }
                break;
        }
    }

    @Override
    public Loader<T> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
        if (data == null) {
            // Null data means the load failed. The cast requires every loader used with this
            // fragment to be a LitresLoader.
            LitresLoader<T> litresLoader = (LitresLoader<T>) loader;
            Exception e = litresLoader.getError();
            if (e instanceof LitresNetwork.AuthFailException) {
                // Deferred through the view's queue, because fragment transactions are not allowed
                // directly inside onLoadFinished.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        AuthDialogFragment.show("", NeedAuthFragment.this);
                    }
                });
            } else {
                LitresLoader.showError(loader);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<T> loader) {

    }
}
