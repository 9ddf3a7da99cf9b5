/*
 * Shows the user's folders after login. NeedAuthFragment either asks for a login or starts the
 * loader; ContentLoader fetches the folders through LitresNetwork.getFolders. onLoadFinished hides
 * the progress bar and only logs the list.
 */
package luck.technology.litres;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import luck.technology.easyreader.R;

public class MyFoldersFragment extends NeedAuthFragment<List<Folder>> {

    ListView listView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass returns null but is called for its side effect: it shows the login dialog
        // or starts the loader.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_litres_folders, null);
        this.listView = (ListView) view.findViewById(R.id.listView);
        return view;
    }


    @Override
    public Loader<List<Folder>> onCreateLoader(int id, Bundle args) {
        return new ContentLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Folder>> loader, List<Folder> data) {
        super.onLoadFinished(loader, data);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        if (data != null) {
            Log.d(MyFoldersFragment.class.getSimpleName(), data.toString());
        }
    }

    private static class ContentLoader extends LitresLoader<List<Folder>> {

        ContentLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected void onStartLoading() {
            // The request is sent each time the loader starts. The result is reported through the
            // listener from LitresLoader.
            LitresNetwork.getInstance().getFolders(listener);
        }
    }

}
