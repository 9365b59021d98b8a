/*
 * Talks to a cloud HTTP JSON service and to a local device over raw TCP. Most cloud methods open
 * one HttpURLConnection to a path appended to the native appHost(hostIndex) result. They set the
 * method, a 15-second connect timeout, a JSON Content-Type and Basic or Bearer auth, and write any
 * JSON body through writeBody. readResponse then takes the status code and returns the body text
 * or throws. The two device methods encrypt a JSON message with AesUtil under a doubled key and
 * pass it to sendToDevice, which reads the whole reply and decrypts it when it can. On each
 * connection the method and headers must be set before writeBody, and writeBody must run before
 * getResponseCode.
 */
package com.seltedor.iot_lib.api;

import androidx.annotation.Keep;
import androidx.annotation.WorkerThread;

import app.util.CommonUtils;
import app.cvi.task.AesUtil;
import app.cvi.task.ApiException;
import app.cvi.task.CacheStore;
import app.cvi.task.TokenExpiredException;
import app.cvi.task.AccessDeniedException;
import app.cvi.task.ServerErrorException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is static, so any REST_API object behaves the same; the objects differ only by when
 * they were created.
 */
final public class REST_API {
    static private REST_API instance;
    /**
     * Index passed to appHost for every cloud URL; because it is static, each create call changes
     * it for objects created earlier too.
     */
    static private int hostIndex;
    static  {
        // Runs once at class initialization, before any native method below can be called; if the
        // library cannot be loaded, the class fails to initialize.
        System.loadLibrary("cviot-lib");
        "0123456789ABCDEF".toCharArray();
    }
    /**
     * Native TCP port used by both device calls, registerDevice and sendWifiConfig.
     */
    @Keep
    private native int devicePort();

    /**
     * Native base address for the given index; each cloud path, which starts with '/', is appended
     * directly to its result.
     */
    @Keep
    private native String appHost(int index);
    /**
     * Native host used only by sendWifiConfig; registerDevice takes its host from the caller
     * instead.
     */
    @Keep
    private native String deviceHost();
    /**
     * Native value that setBasicAuth places after "Basic " in the Authorization header.
     */
    @Keep
    private native String appToken();
    @Keep
    private native String nativeVer();

    /**
     * Only writes the static hostIndex and is reached only through create.
     */
    private REST_API(int idx) {
        hostIndex = idx;
    }

    /**
     * Each call builds a new object and replaces the static instance, and its index applies to
     * every later cloud request from any REST_API object.
     */
    public static REST_API create(int idx) {
        instance = new REST_API(idx);
        return instance;
    }

    /**
     * Turns a status code the caller already fetched into a result. Codes 200 to 206 return the
     * body from the input stream, 307 and 308 return an empty string, and 400 returns the error
     * body as a normal result. 401, 403 and every other code throw. For example, a 404 with body
     * "not found" ends as ServerErrorException(404, "not found\n"), because readStream appends a
     * newline.
     */
    private String readResponse(int code, HttpURLConnection conn) throws TokenExpiredException, AccessDeniedException, ServerErrorException, IOException {
        // Stays empty for 307 and 308, the only branch that returns without reading any stream.
        String response = "";
        InputStream inputStream;
        switch (code) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_RESET:
            case HttpURLConnection.HTTP_PARTIAL:
                // When the body has no lines, as with a 204, readStream gives an empty string
                // here.
                inputStream = conn.getInputStream();
                String data = readStream(new BufferedInputStream(inputStream));
                response = data;
                break;

            case 307:
            case 308:
                // redirect target is read but not followed; an empty response is returned
                conn.getHeaderField("Location");
                break;
            // A 400 does not throw, so callers get the error body exactly as they would a success
            // body and must inspect its content.
            case HttpURLConnection.HTTP_BAD_REQUEST:
                InputStream errorInputStream = conn.getErrorStream();
                String string = readStream(new BufferedInputStream(errorInputStream));
                response = string;
                break;

            // Any 401 is reported as token expiry whatever its body says, so callers can catch
            // TokenExpiredException separately from other failures.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                String message;
                try {
                    InputStream errorStream1 = conn.getErrorStream();
                    String string1 = readStream(new BufferedInputStream(errorStream1));
                    message = string1;
                }
                catch (Exception e) {
                    // Used only when reading the error body throws; the message then comes from
                    // the cause of that failure.
                    message = e.getCause().toString();
                }
                throw new TokenExpiredException(message);
            case HttpURLConnection.HTTP_FORBIDDEN:
                InputStream errorStream2 = conn.getErrorStream();
                String string2 = readStream(new BufferedInputStream(errorStream2));
                // The error body read above becomes the exception message.
                throw new AccessDeniedException(string2);
            // Catches every code not listed above, including 1xx, the other 3xx, the remaining 4xx
            // and all 5xx; the code itself travels with the exception.
            default:
                String message1;
                try {
                    InputStream errorStream = conn.getErrorStream();
                    String errorString = readStream(new BufferedInputStream(errorStream));
                    message1 = errorString;
                }
                catch (Exception e) {
                    message1 = e.getCause().toString();
                }
                throw new ServerErrorException(code, message1);
        }
        return response;
    }

    /**
     * Decodes with the platform default charset line by line and ends every line with '\n', so
     * "a\r\nb" becomes "a\nb\n". A read failure does not propagate: the text read so far is
     * returned with "IOException" appended. The stream is closed on both paths.
     */
    private String readStream(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            sb.append("IOException");
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) { }
        }
        return sb.toString();
    }


    /**
     * Connects a TCP socket, writes the whole payload and reads until the device closes the
     * connection. timeout is in seconds. The reply is decrypted with key when possible and
     * otherwise decoded as plain text. An unknown host, a socket error or a timeout becomes a
     * SocketException with the message "host:port not connected". Any other failure prints a stack
     * trace and returns the text "Unknow error" instead of throwing.
     */
    private String sendToDevice(String host, int port, byte[] data, int timeout, String key) throws SocketException {
        try (Socket socket = new Socket(host, port)) {
            // Converts seconds to milliseconds, so 20 becomes 20000; the limit applies to each
            // blocking read in readAllBytes.
            socket.setSoTimeout(timeout * 1000);
            if (socket.isConnected()) {
                InputStream inputStream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();
                DataOutputStream output = new DataOutputStream(outputStream);
                output.write(data);
                // Returns only at end of stream, so the device must close its side after replying;
                // a device that replies and keeps the connection open makes this read hit the
                // timeout.
                byte[] response = readAllBytes(inputStream);
                inputStream.close();
                socket.close();
                String json;
                try {
                    // Uses the same doubled key that the caller encrypted the request with.
                    byte[] outBytes = AesUtil.zeroPadDecrypt(key, response);
                    json = AesUtil.bytesToString(outBytes);
                }
                catch (Exception ignored1) {
                    // reply was not encrypted, use it as plain text
                    json = new String(response);
                }
            return json;
            } else {
                throw new SocketException("host/port not connected");
            }
        } catch (UnknownHostException | SocketException | SocketTimeoutException e) {
            // SocketTimeoutException is not a subclass of SocketException, so it is listed
            // separately; all three become one SocketException naming host and port.
            throw new SocketException(host+":"+port+" not connected");
        } catch (Exception e) {
            e.printStackTrace();
            // Callers receive this text as if it were a device reply, so they can tell it apart
            // only by comparing the string.
            return "Unknow error";
        }
    }
    /**
     * Used only by the calls that need no stored user token: login, register, refreshToken and
     * forgetPassword.
     */
    private void setBasicAuth(HttpURLConnection conn) {
        conn.setRequestProperty("Content-Type","application/json");
        conn.setRequestProperty("Authorization", "Basic " + appToken());
    }

    /**
     * Must run after the request method and every header are set, because getting the output
     * stream starts the request. Closing the writer flushes the body before the caller asks for
     * the response code. Characters are encoded with the platform default charset.
     */
    private void writeBody(URLConnection conn, String data) throws IOException {
        conn.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
        writer.write(data, 0, data.length());
        writer.close();
    }
    /**
     * Reads the access token from CacheStore each time it is called, so a token stored after a
     * refresh is used by the next request. Content-Type is set even for bearer calls that send no
     * body.
     */
    private void setBearerAuth(HttpURLConnection conn) {
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + CacheStore.getExistingInstance().getAccessToken());
    }
    /**
     * Copies the stream in chunks of at most 1024 bytes until read returns -1; a 2500-byte reply
     * needs at least three reads (1024, 1024, 452). The caller closes the stream.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final int bufLen = 1024;
            byte[] buf = new byte[bufLen];
            int readLen;
            while((readLen = inputStream.read(buf, 0, bufLen)) != -1) {
                outputStream.write(buf, 0, readLen);
            }
            return outputStream.toByteArray();
    }


    /**
     * Posts with no body; it is the only cloud call in this class that never sets a connect
     * timeout, so the connection default applies.
     */
    @WorkerThread
    public String getUser() throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        // The URL string comes from CommonUtils.appendTwo with the host and the path; the manage
        // methods join the same parts with plain concatenation.
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        setBearerAuth(conn);
        return readResponse(conn.getResponseCode(), conn);
    }


    /**
     * If building the JSON fails, the catch skips writeBody and the POST still goes out, with no
     * body. The other single-request methods below follow the same pattern.
     */
    @WorkerThread
    public String getHome(String homeId) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/home/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("home_id", homeId);
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) { }
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Uses Basic rather than Bearer auth, so it needs no stored access token.
     */
    @WorkerThread
    public String forgetPassword(String email, String brandId) throws ApiException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/forget_password/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        setBasicAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("brand_id", brandId);
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) {}
        return readResponse(conn.getResponseCode(), conn);
    }


    /**
     * Posts to the same /app/token/ path as login; only the grant_type value in the body tells the
     * two requests apart.
     */
    @WorkerThread
    public String refreshToken(String refreshToken) throws ApiException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/token/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        setBasicAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("refresh_token", refreshToken);
            body.put("grant_type", "refresh_token");
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) { }
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Sends room_id in a POST to the room path; manageRoom uses this path for PUT and DELETE.
     */
    @WorkerThread
    public String getRoom(String roomId) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/room/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("room_id", roomId);
            writeBody(conn, body.toString());
        }
        catch (JSONException ignored) { }
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Sends a DELETE that carries a JSON body with the device id; doOutput is set here before the
     * method, and writeBody sets it again.
     */
    @WorkerThread
    public String unbindDevice(String deviceId) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/device/unbinding/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("DELETE");
        conn.setConnectTimeout(15000);
        setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) { }
        return readResponse(conn.getResponseCode(), conn);
    }


    /**
     * Sends a PUT to the same /app/user/ path that getUser reaches with POST; only display_name is
     * in the body.
     */
    @WorkerThread
    public String updateUserName(String userName) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setConnectTimeout(15000);
        this.setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("display_name", userName);
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) { }
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Posts home_id, as getHome does, but to the zone path.
     */
    @WorkerThread
    public String getZone(String homeId) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/zone/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        this.setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("home_id", homeId);
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) { }
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Posts with no body to /app/token/broker/ using Bearer auth, unlike the Basic-auth calls to
     * /app/token/.
     */
    @WorkerThread
    public String getBrokerToken() throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/token/broker/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        this.setBearerAuth(conn);
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * POST with device_id to the detail path; editDevice sends PUT to this same path.
     */
    @WorkerThread
    public String getDeviceDetail(String deviceId) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/device/detail/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        this.setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) { }
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Builds {"registered_by": machine id from CacheStore} and passes it through
     * AesUtil.randomPrefixBytes. It then encrypts it and sends it to the caller's host on the
     * native device port with a fixed 20-second read timeout. A JSONException returns an empty
     * string; socket failures come out of sendToDevice as SocketException.
     */
    @WorkerThread
    public String registerDevice(String deviceHost, String key) throws SocketException {
        try {
            JSONObject inputMsg = new JSONObject();
            inputMsg.put("registered_by", CacheStore.getExistingInstance().getMachineId());
            String msg = inputMsg.toString();
            byte[] msgBytes = AesUtil.randomPrefixBytes(msg);
            // the device key is used doubled
            key += key;
            byte[] output = AesUtil.zeroPadEncrypt(key, msgBytes);
            return this.sendToDevice(deviceHost, this.devicePort(), output, 20, key);
        }
        catch (JSONException jsonException) {
            return "";
        }
    }

    /**
     * The action picks the HTTP method on one path: accept posts group_id, cancel deletes with
     * group_id, and reject puts group_id and reason. Any other action throws IOException before
     * anything is sent; "share" gives the message: action "share" not regular. getSharers posts to
     * this same path with no body.
     */
    @WorkerThread
    public String handleSharerAction(String groupId, String action, String reason) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/cvigroup/sharer/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        // Headers can be set before the method here because nothing is sent until writeBody.
        setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            switch (action) {
                case "accept": {
                    conn.setRequestMethod("POST");
                    body.put("group_id", groupId);
                    break;
                }
                case "cancel": {
                    conn.setRequestMethod("DELETE");
                    body.put("group_id", groupId);
                    break;
                }
                case "reject": {
                    conn.setRequestMethod("PUT");
                    body.put("group_id", groupId);
                    body.put("reason", reason);
                    break;
                }
                default: {
                    throw new IOException("action \"" + action + "\" not regular");
                }
            }
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) {}
        return readResponse(conn.getResponseCode(), conn);
    }


    /**
     * Sends the network name and password to the native deviceHost and devicePort; unlike
     * registerDevice, the caller gives the read timeout in seconds.
     */
    @WorkerThread
    public String sendWifiConfig(String ssid, String pwd, String key, int timeoutSeconds) throws SocketException {
        try {
            JSONObject msgObj = new JSONObject();
            msgObj.put("homeWifiSSID", ssid);
            msgObj.put("homeWifiPassword", pwd);
            String msg = msgObj.toString();
            byte[] inputBytes = AesUtil.randomPrefixBytes(msg);
            // Doubled the same way as in registerDevice, and the doubled key also decrypts the
            // reply.
            key += key;
            byte[] output = AesUtil.zeroPadEncrypt(key, inputBytes);
            return sendToDevice(this.deviceHost(), this.devicePort(), output, timeoutSeconds, key);
        }
        catch (JSONException jsonException) {
            return "";
        }
    }

    /**
     * Uses Basic auth because no user token exists yet at registration.
     */
    @WorkerThread
    public String register(String email, String password, String userName,String countryCode, String brandCode) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/register/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        setBasicAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("brand_id", brandCode);
            body.put("email", email);
            body.put("display_name", userName);
            body.put("password", password);
            body.put("country", countryCode);
            // Sends the default locale as a lowercase language tag; for example, en-US becomes
            // en-us.
            body.put("language", Locale.getDefault().toLanguageTag().toLowerCase());
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) {}
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * The URL and method are chosen per action, and the request is sent only after the switch. A
     * JSONException returns an empty string without sending anything. An unknown action throws
     * IOException before any connection is opened. create and edit read args[0], so args needs at
     * least one element for them; type is sent only by edit.
     */
    @WorkerThread
    public String manageRoom(String roomId, String homeId, String action, String[] args, int type) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        try {
            HttpURLConnection conn;
            JSONObject body;
            switch (action) {
                case "create": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/room/create/").openConnection();
                    conn.setRequestMethod("POST");
                    body = new JSONObject();
                    body.put("home_id", homeId);
                    body.put("display_name", args[0]);
                    break;
                }
                case "edit": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/room/").openConnection();
                    conn.setRequestMethod("PUT");
                    body = new JSONObject();
                    body.put("home_id", homeId);
                    body.put("room_id", roomId);
                    body.put("display_name", args[0]);
                    body.put("room_type", type);
                    break;
                }
                case "delete": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/room/").openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("DELETE");
                    body = new JSONObject();
                    body.put("room_id", roomId);
                    break;
                }
                default: {
                    throw new IOException("action \"" + action + "\" not regular");
                }
            }
            // Timeout and auth are applied after the switch so every action gets them, and before
            // writeBody, which starts the request.
            conn.setConnectTimeout(15000);
            this.setBearerAuth(conn);
            this.writeBody(conn, body.toString());
            return this.readResponse(conn.getResponseCode(), conn);
        }
        catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * Five actions on three zone paths. create posts to the create path, and edit and delete use
     * PUT and DELETE on /app/user/zone/. add_room and delete_room use POST and DELETE on
     * /app/user/zone/room/ with zone_id and room_id. Only create and edit read args[0], and only
     * the room actions read roomId. JSON failure and unknown actions behave as in manageRoom.
     */
    @WorkerThread
    public String manageZone(String zoneId, String homeId, String action, String[] args, String roomId) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        try {
            HttpURLConnection conn;
            JSONObject body;
            switch (action) {
                case "create": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/zone/create/").openConnection();
                    conn.setRequestMethod("POST");
                    body = new JSONObject();
                    body.put("home_id", homeId);
                    body.put("display_name", args[0]);
                    break;
                }
                case "edit": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/zone/").openConnection();
                    conn.setRequestMethod("PUT");
                    body = new JSONObject();
                    body.put("display_name", args[0]);
                    body.put("zone_id", zoneId);
                    break;
                }
                case "delete": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/zone/").openConnection();
                    conn.setRequestMethod("DELETE");
                    body = new JSONObject();
                    body.put("home_id", homeId);
                    body.put("zone_id", zoneId);
                    break;
                }
                case "add_room": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/zone/room/").openConnection();
                    conn.setRequestMethod("POST");
                    body = new JSONObject();
                    body.put("zone_id", zoneId);
                    body.put("room_id", roomId);
                    break;
                }
                case "delete_room": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/zone/room/").openConnection();
                    conn.setRequestMethod("DELETE");
                    body = new JSONObject();
                    body.put("zone_id", zoneId);
                    body.put("room_id", roomId);
                    break;
                }
                default: {
                    throw new IOException("action \"" + action + "\" not regular");
                }
            }
            conn.setConnectTimeout(15000);
            this.setBearerAuth(conn);
            this.writeBody(conn, body.toString());
            return this.readResponse(conn.getResponseCode(), conn);
        }
        catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * create sends only display_name, edit adds home_id and home_type, and delete sends home_id
     * alone. Auth is set before the timeout here; the order of those two does not matter because
     * neither sends anything.
     */
    @WorkerThread
    public String manageHome(String homeId, String action, String[] args, int type) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        try {
            HttpURLConnection conn;
            JSONObject body;
            switch (action) {
                case "create": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/home/create/").openConnection();
                    conn.setRequestMethod("POST");
                    body = new JSONObject();
                    body.put("display_name", args[0]);
                    break;
                }
                case "edit": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/home/").openConnection();
                    conn.setRequestMethod("PUT");
                    body = new JSONObject();
                    body.put("home_id", homeId);
                    body.put("display_name", args[0]);
                    body.put("home_type", type);
                    break;
                }
                case "delete": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/home/").openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("DELETE");
                    body = new JSONObject();
                    body.put("home_id", homeId);
                    break;
                }
                default: {
                    throw new IOException("action \"" + action + "\" not regular");
                }
            }
            this.setBearerAuth(conn);
            conn.setConnectTimeout(15000);
            this.writeBody(conn, body.toString());
            return this.readResponse(conn.getResponseCode(), conn);
        }
        catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * All three actions PUT to the device detail path and differ only in their fields: edit sends
     * display_name, move sends room_id, and edit+move sends both. device_id is always present.
     * move does not read args, so args may be empty for it.
     */
    @WorkerThread
    public String editDevice(String deviceId, String action, String[] args, String roomId) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        try {
            HttpURLConnection conn;
            JSONObject body;
            switch (action) {
                case "edit": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/device/detail/").openConnection();
                    conn.setRequestMethod("PUT");
                    body = new JSONObject();
                    body.put("device_id", deviceId);
                    body.put("display_name", args[0]);
                    break;
                }
                case "move": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/device/detail/").openConnection();
                    conn.setRequestMethod("PUT");
                    body = new JSONObject();
                    body.put("device_id", deviceId);
                    body.put("room_id", roomId);
                    break;
                }
                case "edit+move": {
                    conn = (HttpURLConnection) new URL(appHost(hostIndex) + "/app/user/device/detail/").openConnection();
                    conn.setRequestMethod("PUT");
                    body = new JSONObject();
                    body.put("device_id", deviceId);
                    body.put("display_name", args[0]);
                    body.put("room_id", roomId);
                    break;
                }
                default: {
                    throw new IOException("action \"" + action + "\" not regular");
                }
            }
            conn.setConnectTimeout(15000);
            this.setBearerAuth(conn);
            this.writeBody(conn, body.toString());
            return this.readResponse(conn.getResponseCode(), conn);
        }
        catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * Posts with no body to the sharer path that handleSharerAction uses for accept, cancel and
     * reject.
     */
    @WorkerThread
    public String getSharers() throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/cvigroup/sharer/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        this.setBearerAuth(conn);
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * An empty homeId leaves the key out, so the body is {}; homeId must not be null because
     * isEmpty is called on it.
     */
    @WorkerThread
    public String getOwners(String homeId) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/cvigroup/owner/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            if (!homeId.isEmpty()) {
                body.put("home_id", homeId);
            }
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) {}
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Uses Bearer auth, so the user must already hold an access token, unlike forgetPassword.
     */
    @WorkerThread
    public String changePassword(String oldPwd, String newPwd) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/change_password/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("old_password", oldPwd);
            body.put("new_password", newPwd);
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) { }
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Posts grant_type "password" with Basic auth; refreshToken uses the same path with grant_type
     * "refresh_token".
     */
    @WorkerThread
    public String login(String email, String password, String brandId) throws ApiException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/token/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        setBasicAuth(conn);
        try {
            JSONObject body = new JSONObject();
            body.put("brand_id", brandId);
            body.put("email", email);
            body.put("password", password);
            body.put("grant_type", "password");
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) {}
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * invite and edit send the same three fields and differ only in POST versus PUT; cancel sends
     * home_id alone with DELETE and ignores email and permission. An unknown action throws
     * IOException after the connection object exists but before anything is sent.
     */
    @WorkerThread
    public String manageOwner(String homeId, String action, String email, int permission) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/cvigroup/owner/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        this.setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            switch (action) {
                case "invite": {
                    conn.setRequestMethod("POST");
                    body.put("home_id", homeId);
                    body.put("email", email);
                    body.put("permission", permission);
                    break;
                }
                case "edit": {
                    conn.setRequestMethod("PUT");
                    body.put("home_id", homeId);
                    body.put("email", email);
                    body.put("permission", permission);
                    break;
                }
                case "cancel": {
                    conn.setRequestMethod("DELETE");
                    body.put("home_id", homeId);
                    break;
                }
                default: {
                    throw new IOException("action \"" + action + "\" not regular");
                }
            }
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) {}
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * The path is /config/all/ rather than under /app/, but the host and Bearer auth are the same
     * as the other calls.
     */
    @WorkerThread
    public String getConfig() throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/config/all/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        this.setBearerAuth(conn);
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Sends a GET to any URL the caller gives, with no Authorization or Content-Type header. The
     * reply still goes through readResponse, so a 401 from that server also raises
     * TokenExpiredException.
     */
    @WorkerThread
    public String fetchUrl(String url) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(15000);
        return readResponse(conn.getResponseCode(), conn);
    }

    /**
     * Each id is added only when it is non-empty: ("h1", "") sends {"home_id":"h1"} and ("", "")
     * sends {}. Neither argument may be null.
     */
    @WorkerThread
    public String getDevices(String homeId, String roomId) throws TokenExpiredException, ServerErrorException, AccessDeniedException, IOException {
        URL url = new URL(app.util.CommonUtils.appendTwo(new StringBuilder(), appHost(hostIndex), "/app/user/device/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15000);
        this.setBearerAuth(conn);
        try {
            JSONObject body = new JSONObject();
            if (!homeId.isEmpty()) {
                body.put("home_id", homeId);
            }
            if (!roomId.isEmpty()) {
                body.put("room_id", roomId);
            }
            this.writeBody(conn, body.toString());
        }
        catch (JSONException ignored) { }
        return readResponse(conn.getResponseCode(), conn);
    }
}
