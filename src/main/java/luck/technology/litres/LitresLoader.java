/*
 * Turns LitresNetwork responses into Loader results. It records the last HTTP code and exception
 * so showError can report them. Subclasses start their request in onStartLoading, passing listener
 * and reading their inputs from args.
 */
package luck.technology.litres;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;

@SuppressWarnings("WeakerAccess")
class LitresLoader<D> extends Loader<D> {
    private Exception error;
    /**
     * -1 means there is no HTTP code, either before any response or after an IO error. showError
     * omits the code when it is not positive.
     */
    private int httpCode = -1;
    final Bundle args;
    final LitresNetwork.ResponseListener<D> listener = new LitresNetwork.ResponseListener<D>() {
        @Override
        public void onResponse(int responseCode, D data) throws IOException {
            httpCode = responseCode;
            error = null;
            // A non-200 response delivers null but keeps the code for showError.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                deliverResult(data);
            } else {
                deliverResult(null);
            }
        }

        @Override
        public void onError(IOException e) {
            error = e;
            httpCode = -1;
            deliverResult(null);
        }
    };

    LitresLoader(Context context, Bundle args) {
        super(context);
        this.args = args;
    }

    public Exception getError() {
        return error;
    }

    public int getHttpCode() {
        return httpCode;
    }

    @SuppressWarnings("ConstantConditions")
    static void showError(Loader<?> loader) {
        // The loader passed in must be a LitresLoader, or this cast fails.
        final LitresLoader loaderEx = (LitresLoader) loader;
        final int httpCode = loaderEx.getHttpCode();
        final Exception e = loaderEx.getError();
        // For example, code 404 with no exception gives "HTTP code: 404\n", and an IOException
        // with code -1 gives only its message.
        final String msg = (httpCode > 0 ? "HTTP code: " + httpCode + "\n": "")
                + (e != null ? e.getMessage() : "");
        Toast.makeText(loader.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
