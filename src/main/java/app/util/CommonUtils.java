/*
 * Holds stateless static helpers for building strings, JSON pairs, AWS regions and requests,
 * provider entries and toasts. Several of them write into an argument the caller passes, such as a
 * StringBuilder, a list, a provider or a request. Those changes stay on that object after the
 * call.
 */
package app.util;

import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.DefaultRequest;
import com.amazonaws.regions.Region;
import com.seltedor.iot_lib.api.CviLogic;
import com.seltedor.opro9home.mvc.CallbackEvent;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.conscrypt.OpenSSLProvider;

public class CommonUtils {
    public static float scaleAndOffset(float value, float divisor, float multiplier, float offset) {
        // Computes (value - divisor) * multiplier + offset. For example, 10, 2, 3 and 1 give (10 -
        // 2) * 3 + 1 = 25.
        return (value - divisor) * multiplier + offset;
    }

    /**
     * The region added to the list is the same object that is returned. The service argument is
     * not read.
     */
    public static Region addRegion(String regionId, String service, ArrayList regions) {
        Region region = Region.getRegion(regionId);
        regions.add(region);
        return region;
    }

    public static String joinWithInt(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static String joinWithFragment(String prefix, Fragment fragment, String suffix) {
        // The fragment is rendered by its toString.
        return prefix + fragment + suffix;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendAndBuild(String a, StringBuilder sb, String b) {
        // Calling toString on a makes a null a throw, while a null b is appended as "null".
        sb.append(a.toString());
        sb.append(b);
        return sb.toString();
    }

    /**
     * This appends to the caller's builder, so any earlier contents stay at the front of the
     * returned string.
     */
    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendErrorMessage(Throwable t, StringBuilder sb) {
        // A throwable without a message appends "null".
        sb.append(t.getMessage());
        return sb.toString();
    }

    public static StringBuilder newBuilder(String a) {
        return new StringBuilder().append(a);
    }

    public static StringBuilder newBuilderWith(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    /**
     * Both pairs go into the provider in order. The returned builder is new and empty, and is
     * unrelated to the provider.
     */
    public static StringBuilder putTwoAndReturnBuilder(OpenSSLProvider provider, String k1, String v1, String k2, String v2) {
        provider.put(k1, v1);
        provider.put(k2, v2);
        return new StringBuilder();
    }

    /**
     * If k2 equals k1, the second addProperty replaces the first, leaving one entry with value v2.
     */
    public static JsonObject buildJsonPair(String k1, String v1, String k2, String v2) {
        JsonObject jo = new JsonObject();
        jo.addProperty(k1, v1);
        jo.addProperty(k2, v2);
        return jo;
    }

    public static void showToast(CallbackEvent event, FragmentActivity activity, int duration) {
        Toast.makeText(activity, event.getResult(), duration).show();
    }

    /**
     * The value stored is the builder's whole contents, including any text it held before method
     * and path were appended.
     */
    public static void appendAndPut(StringBuilder sb, String method, String path, OpenSSLProvider provider, String key) {
        sb.append(method);
        sb.append(path);
        provider.put(key, sb.toString());
    }

    /**
     * This changes the request's resource path before checking for the header, so the path change
     * stays even when the header is absent.
     */
    public static boolean setResourceAndCheckHeader(DefaultRequest request, String path, String header) {
        request.setResourcePath(path);
        return request.getHeaders().containsKey(header);
    }

    public static boolean replaceResourceAndCheckHeader(String path, String target, String replacement, DefaultRequest request, String header) {
        // String.replace changes every occurrence, so "/a/x/a" with a replaced by b becomes
        // "/b/x/b".
        request.setResourcePath(path.replace(target, replacement));
        return request.getHeaders().containsKey(header);
    }

    /**
     * The capacity only sizes the builder at the start and never limits the length. For example,
     * 4, "id" and 7 give "id7".
     */
    public static String joinWithCapacity3(int capacity, String a, int b) {
        return new StringBuilder(capacity).append(a).append(b).toString();
    }

    public static String joinWithCapacity5(int capacity, String a, int b, String c, int d) {
        return new StringBuilder(capacity).append(a).append(b).append(c).append(d).toString();
    }

    public static String joinWithCapacity4(int capacity, String a, String b, String c) {
        return new StringBuilder(capacity).append(a).append(b).append(c).toString();
    }

    public static String appendExceptionLabel(RecyclerView view, StringBuilder sb) {
        sb.append(" ").append(view).append(", adapter:").append(view.getAdapter()).append(", layout:").append(view.getLayoutManager()).append(", context:").append(view.getContext());
        return sb.toString();
    }

    /**
     * The code label follows the unknown-error message with no separator. For example, code 414
     * gives that message directly followed by 414.
     */
    public static String appendLogicLabel(CviLogic logic, StringBuilder sb, String code) {
        sb.append(CviLogic.getUnknownErrorMessage(logic));
        sb.append(code);
        return sb.toString();
    }

    public static String getEventStatus(CallbackEvent event) {
        String status = event.getStatus();
        // Fails on a missing status
        status.hashCode();
        return status;
    }

    /**
     * For example, "step" and 3 give "step3".
     */
    public static String concatInt(String a, int b) {
        return a + b;
    }
}
