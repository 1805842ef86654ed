// Stand-in for Google Play in-app billing: the outcome of a billing call.
package barcelona.develop.android.CalidadSuministro.billing;

public class IabResult {

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    /**
     * This stub keeps a null or blank message as given, whereas Google's in-app billing sample
     * IabResult replaces it with the response's description.
     */
    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
