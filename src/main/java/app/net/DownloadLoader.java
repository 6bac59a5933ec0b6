/*
 * Performs one HTTP or HTTPS request on a loader background thread and returns the response bytes.
 * It can also stream the response to a file, unzip it, Base64-decode it or AES-decrypt it.
 * loadInBackground drives each attempt: openConnection builds the connection, writeRequestBody
 * sends any POST body, connectSocket and checkResponseCode accept or reject the reply, and
 * copyStream moves the body into the stream chosen by openOutputStream. The progress fields
 * contentLength, bytesDownloaded, resumeRequested and retryCount carry over between attempts, so a
 * retried file download can continue with a Range header. Failures end with an empty array and a
 * 9xx responseCode, and the loader callbacks cache and redeliver the last result.
 */
package app.net;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.meldavex.jet.JetJniLib;
import com.meldavex.jet.SecureTLSSocketFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Every final field is read once from the Bundle in the constructor; the public non-final fields
 * are written during loading with progress, response headers and status.
 */
public final class DownloadLoader extends AsyncTaskLoader<byte[]> {
    // Bits of requestOption
    private static final long ioFlagHTTPPost = 1L;
    private static final long ioFlagFile = 2L;
    private static final long ioFlagDecrypt = 4L;
    private static final long ioFlagEncrypt = 8L;
    private static final long ioFlagBase64Decode = 64L;
    private static final long ioFlagBase64Encode = 128L;
    private static final long ioFlagBasicAuth = 256L;
    /**
     * Makes writeRequestBody put binaryParamName followed by '=' in front of the body, but only
     * when that name is non-empty.
     */
    private static final long ioFlagBinaryParamName = 2048L;
    /**
     * Takes effect together with ioFlagFile: the body is buffered in memory and unpacked beside
     * path instead of being streamed into path.
     */
    private static final long ioFlagUnpackArchive = 4096L;
    private static final long ioFlagContentTypeJson = 16384L;
    private static final long ioFlagAdditionalHeader = 32768L;
    /**
     * When this bit is set, openConnection keeps the connection's default SSL socket factory
     * instead of installing SecureTLSSocketFactory.
     */
    private static final long ioFlagDisableCertificate = 1073741824L;

    public final int requestId;
    public final String url;
    public final String path;
    /**
     * Bit set of the ioFlag constants above, tested only through hasOption.
     */
    public final long requestOption;
    /**
     * Set from Content-Length on each response that is not a resumed 206, so it is -1 when the
     * server sends no length.
     */
    public int contentLength;
    /**
     * Bytes written so far, kept across resumed attempts and used as the Range start; after
     * unpacking it holds the length of the listing instead.
     */
    public int bytesDownloaded;
    /**
     * endTime equals startTime unless an attempt succeeds, so the elapsed time reads zero on
     * failure.
     */
    public long startTime, endTime;
    /**
     * headerCount, headerNames and headerValues are filled only after a body has been copied
     * without error.
     */
    public int headerCount;
    public String[] headerNames;
    public String[] headerValues;
    public byte[] cachedData;
    /**
     * Holds the HTTP status after checkResponseCode; the catch blocks overwrite it with 920, 940,
     * 950, 960, 970, 980 or 999.
     */
    public int responseCode;
    /**
     * connectSocket resets this to zero after every successful connect, so it counts failures
     * since the last connect that worked.
     */
    public int retryCount;
    /**
     * Set after a failed plain file download that had already written bytes; it makes the next
     * attempt send a Range header and append to the file.
     */
    public boolean resumeRequested;
    public final String basicUserName;
    public final String basicPassword;
    public final String secretKey;
    /**
     * Used as the POST body or, for GET, as the query string; openConnection reads its length
     * without a null check.
     */
    public final byte[] requestBody;
    /**
     * writeRequestBody calls length() on this without a null check whenever a non-empty POST body
     * is sent.
     */
    public final String binaryParamName;
    public final String authHeader;
    public final String[] requestHeaderNames;
    public final String[] requestHeaderValues;
    public final int requestHeaderCount;
    public final int maxRetries;
    public final int timeoutSeconds;
    public final boolean networkEnabled;

    /**
     * Copies the request settings out of args. Header pairs come from keys that end in their
     * index, so requestHeaderNum 2 reads requestHeaderNames0, requestHeaderValues0,
     * requestHeaderNames1 and requestHeaderValues1; missing keys give Bundle defaults of null, 0
     * or false.
     */
    public DownloadLoader(Context parent, int requestId, Bundle args) {
        super(parent);
        this.url = args.getString("urlString");
        this.path = args.getString("pathString");
        this.requestOption = args.getLong("requestOption");
        this.requestId = requestId;
        this.cachedData = null;
        this.responseCode = 0;
        this.retryCount = 0;
        this.resumeRequested = false;
        this.basicUserName = args.getString("basicUserName");
        this.basicPassword = args.getString("basicPassword");
        this.secretKey = args.getString("secretKey");
        this.requestBody = args.getByteArray("requestParam");
        this.binaryParamName = args.getString("binaryParamName");
        this.authHeader = args.getString("authHeader");
        this.requestHeaderCount = args.getInt("requestHeaderNum");
        this.requestHeaderNames = new String[requestHeaderCount];
        this.requestHeaderValues = new String[requestHeaderCount];
        for (int idx = 0; idx < requestHeaderCount; idx += 1) {
            requestHeaderNames[idx] = args.getString("requestHeaderNames" + idx);
            requestHeaderValues[idx] = args.getString("requestHeaderValues" + idx);
        }
        this.maxRetries = args.getInt("retryNum");
        this.timeoutSeconds = args.getInt("timeoutSecond");
        this.networkEnabled = args.getBoolean("enableNetwork");
    }

    @Override
    public final byte[] loadInBackground() {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        byte[] result = new byte[0];

        this.startTime = System.currentTimeMillis();
        endTime = startTime;
        boolean done = false;
        while (!done) {
            try {
                // With the network disabled, the loop ends on its first pass without opening any
                // connection.
                if (!networkEnabled) {
                    done = true;
                    responseCode = 950;
                    result = new byte[0];
                } else {
                    connection = openConnection();
                    if (hasOption(ioFlagHTTPPost)) {
                        connection.setRequestMethod("POST");
                    } else {
                        connection.setRequestMethod("GET");
                    }
                    // Asks the server not to keep the connection alive, so each attempt uses a
                    // fresh connection.
                    connection.setRequestProperty("Connection", "close");
                    // Basic credentials take precedence, and authHeader is sent only when the
                    // basic bit is clear. For example, user a and password b send basic followed
                    // by the Base64 of a:b.
                    if (hasOption(ioFlagBasicAuth)) {
                        String credential = basicUserName + ":" + basicPassword;
                        connection.setRequestProperty("Authorization", "basic " + new String(Base64.encode(credential.getBytes(), Base64.NO_WRAP)));
                    } else if (hasOption(ioFlagAdditionalHeader)) {
                        connection.setRequestProperty("Authorization", authHeader);
                    }
                    // Continue an interrupted file download
                    if (resumeRequested) {
                        // For example, contentLength 1000 after 400 bytes gives bytes=400-1000.
                        // When the length was unknown (-1), no Range is sent, and a 200 reply then
                        // rewrites the file from the start.
                        if (contentLength > 0) {
                            connection.setRequestProperty("Range", String.format("bytes=%d-%d", bytesDownloaded, contentLength));
                        }
                    }
                    // These headers are set after Authorization, and setRequestProperty replaces
                    // earlier values, so a custom Authorization entry overrides the one above.
                    for (int i = 0; i < requestHeaderCount; i += 1) {
                        connection.setRequestProperty(requestHeaderNames[i], requestHeaderValues[i]);
                    }
                    if (hasOption(ioFlagHTTPPost)) {
                        if (requestBody.length > 0) {
                            // The body is written before connectSocket. Its getOutputStream call
                            // already connects, so the later connect() has no further effect.
                            writeRequestBody(connection);
                        }
                    }
                    connectSocket(connection);
                    checkResponseCode(connection);
                    in = openInputStream(connection);
                    // Must follow checkResponseCode: a 200 reply has already cleared
                    // resumeRequested, so the file is truncated, while a 206 reply keeps it set,
                    // so the file is opened for appending.
                    out = openOutputStream();
                    // Cleared before copying, so a failure during the copy leaves it false unless
                    // the retry branch sets it again.
                    resumeRequested = false;
                    copyStream(in, out);

                    byte[] data;
                    // A plain file download returns no bytes; an unpacked archive returns the
                    // listing built by unpackArchive, and a memory download returns the body.
                    if (hasOption(ioFlagFile)) {
                        if (hasOption(ioFlagUnpackArchive)) {
                            data = unpackArchive(((ByteArrayOutputStream) out).toByteArray());
                            bytesDownloaded = data.length;
                        } else {
                            data = new byte[0];
                        }
                    } else {
                        data = ((ByteArrayOutputStream) out).toByteArray();
                    }

                    Map<String, List<String>> headers = connection.getHeaderFields();
                    headerCount = headers.size();
                    headerNames = headers.keySet().toArray(new String[0]);
                    headerValues = new String[headerCount];
                    // Names and values come from the same key array, so index i pairs them; a
                    // header with several values is joined with single spaces, so two values x and
                    // y become x y.
                    for (int i = 0; i < headerCount; i += 1) {
                        List<String> values = headers.get(headerNames[i]);
                        StringBuilder buffer = new StringBuilder();
                        for (int j = 0; j < values.size(); j += 1) {
                            buffer.append(values.get(j));
                            if (j + 1 < values.size()) {
                                buffer.append(" ");
                            }
                        }
                        headerValues[i] = buffer.toString();
                    }

                    // Base64 decoding runs before decryption, so a body sent as Base64 text of
                    // ciphertext is first turned back into raw bytes and then decrypted.
                    if (data.length > 0) {
                        if (hasOption(ioFlagBase64Decode)) {
                            try {
                                data = Base64.decode(data, Base64.NO_WRAP);
                            } catch (Exception e) {
                                throw new EncodingException(e.getMessage());
                            }
                        }
                    }
                    if (data.length > 0 && hasOption(ioFlagDecrypt)) {
                        data = decryptAes(data, secretKey);
                    }
                    endTime = System.currentTimeMillis();
                    return data;
                }
            } catch (NetworkException e) {
                retryCount = retryCount + 1;
                // With maxRetries 2, the counter reaches 1 and 2 with retries in between, and the
                // third failure without a successful connect ends the loop with 950.
                if (retryCount > maxRetries) {
                    done = true;
                    responseCode = 950;
                    result = new byte[0];
                } else {
                    try {
                        // An interrupt during the wait is ignored and the retry goes ahead.
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                    }
                    // An archive to unpack is held in memory, so it is fetched again whole
                    if (hasOption(ioFlagFile) && !hasOption(ioFlagUnpackArchive)) {
                        if (bytesDownloaded > 0) {
                            resumeRequested = true;
                        }
                    }
                }
            } catch (ResponseException e) {
                // A status other than 200 or 206 is not retried, and responseCode keeps that HTTP
                // status.
                done = true;
                result = new byte[0];
            } catch (RequestException e) {
                retryCount = retryCount + 1;
                if (retryCount > maxRetries) {
                    done = true;
                    responseCode = 950;
                    result = new byte[0];
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                    }
                    // An archive to unpack is held in memory, so it is fetched again whole
                    if (hasOption(ioFlagFile) && !hasOption(ioFlagUnpackArchive)) {
                        if (bytesDownloaded > 0) {
                            resumeRequested = true;
                        }
                    }
                }
            } catch (CryptoException e) {
                // The following catches end the loop without retrying, and each sets its own
                // responseCode.
                done = true;
                responseCode = 980;
                result = new byte[0];
            } catch (EncodingException e) {
                done = true;
                responseCode = 960;
                result = new byte[0];
            } catch (FileException e) {
                done = true;
                responseCode = 970;
                result = new byte[0];
            } catch (ArchiveException e) {
                done = true;
                responseCode = 920;
                result = new byte[0];
            } catch (SecureConnectionException e) {
                done = true;
                responseCode = 940;
                result = new byte[0];
            } catch (Exception e) {
                done = true;
                responseCode = 999;
                result = new byte[0];
            } finally {
                // Runs after every attempt, including the successful return, and ignores errors
                // while closing, so nothing leaks between retries.
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unzips buffer into the parent directory of path and then requires a file named after path's
     * base name with the .z extension. It reads and deletes that file and returns its contents
     * with the listed entry paths. A null buffer returns null, and any failure, including its own
     * ArchiveExceptions, is rethrown as ArchiveException with only the message kept.
     */
    public final byte[] unpackArchive(byte[] buffer) throws IOException, ArchiveException {
        ZipInputStream zis = null;
        BufferedOutputStream out = null;

        File dataFile = new File(path);
        String parentPath = dataFile.getParent();
        byte[] data = null;
        byte[] readBuffer = new byte[16384];

        try {
            if (buffer != null) {
                File targetFile;
                String filePath = null;
                int dataSize;

                if (parentPath != null) {
                    File outputDir = new File(parentPath);
                    if (!outputDir.exists()) {
                        outputDir.mkdirs();
                    }
                }

                zis = new ZipInputStream(new ByteArrayInputStream(buffer));
                dataSize = 0;
                ArrayList<byte[]> pathList = new ArrayList<byte[]>();

                while (true) {
                    ZipEntry ze = zis.getNextEntry();
                    if (ze != null) {
                        // Rejects an entry such as ../x whose resolved path leaves the target
                        // directory, before any file is created for it.
                        targetFile = new File(parentPath, ze.getName());
                        if (!isInsideDirectory(new File(parentPath == null ? "." : parentPath), targetFile)) {
                            throw new ArchiveException("ArchiveException : entry outside of target directory " + ze.getName());
                        }
                        if (!ze.isDirectory()) {
                            // Creates the missing parent directories of nested entries, since zip
                            // files may list files without their directory entries.
                            targetFile.getAbsoluteFile().getParentFile().mkdirs();
                            out = new BufferedOutputStream(new FileOutputStream(targetFile), 16384);

                            // Files ending in ".z" or ".c" are not listed in the result
                            boolean saveFlag = true;
                            filePath = targetFile.getPath();
                            int pathLength = filePath.length();
                            if (pathLength > 2) {
                                if (filePath.charAt(pathLength - 1) == 'z' && filePath.charAt(pathLength - 2) == '.') {
                                    saveFlag = false;
                                } else {
                                    if (filePath.charAt(pathLength - 1) == 'c' && filePath.charAt(pathLength - 2) == '.') {
                                        saveFlag = false;
                                    }
                                }
                            }
                            if (saveFlag) {
                                // dataSize adds up the byte lengths of the listed paths so the
                                // result array can be sized exactly later.
                                byte[] pathStr = filePath.getBytes();
                                pathList.add(pathStr);
                                dataSize += pathStr.length;
                            }

                            while (true) {
                                int byteCount = zis.read(readBuffer);
                                if (byteCount == -1) {
                                    break;
                                }
                                out.write(readBuffer, 0, byteCount);
                            }
                            zis.closeEntry();
                            out.close();
                            // Nulled after closing so the finally block does not close the same
                            // stream twice.
                            out = null;
                            continue;
                        } else {
                            if (!targetFile.exists()) {
                                targetFile.mkdirs();
                            }
                            continue;
                        }
                    }
                    break;
                }

                // Result: length of the ".z" file as text, NUL, its contents, then each listed path NUL-terminated
                String zdbPath = parentPath + File.separator + dataFile.getName().replaceFirst("\\..*", ".z");
                File checkFile = new File(zdbPath);
                if (checkFile.isFile()) {
                    FileInputStream zdbIn = new FileInputStream(checkFile.getPath());
                    int dataLength = zdbIn.available();
                    byte[] tmpDataLength = String.valueOf(dataLength).getBytes();
                    // For example, a 5-byte .z file and the paths a/x and a/y give 1 digit, one
                    // NUL, 5 bytes of data, 6 path bytes and 2 terminators, 15 bytes in all.
                    byte[] newBuffer = new byte[tmpDataLength.length + dataLength + dataSize + pathList.size() + 1];
                    System.arraycopy(tmpDataLength, 0, newBuffer, 0, tmpDataLength.length);
                    newBuffer[tmpDataLength.length] = 0;

                    zdbIn.read(newBuffer, tmpDataLength.length + 1, dataLength);
                    zdbIn.close();
                    // The .z file is removed after it is read, so only the listed files stay on
                    // disk.
                    checkFile.delete();
                    int copyPoint = tmpDataLength.length + 1 + dataLength;
                    for (byte[] pathBuffer : pathList) {
                        System.arraycopy(pathBuffer, 0, newBuffer, copyPoint, pathBuffer.length);
                        copyPoint += pathBuffer.length;
                        newBuffer[copyPoint] = 0;
                        copyPoint += 1;
                    }
                    data = newBuffer;
                } else {
                    throw new ArchiveException("ArchiveException : no .z file " + zdbPath);
                }
            }
            return data;
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage());
        } finally {
            if (zis != null) {
                zis.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing. The added separator keeps
     * /data/app2 from counting as inside /data/app, and the base directory itself counts as
     * inside.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Only a plain file download writes straight to path, appending when resumeRequested is set;
     * memory downloads and archives to unpack use a ByteArrayOutputStream. A path with no parent,
     * such as out.bin, fails with FileException.
     */
    public final OutputStream openOutputStream() throws FileException {
        OutputStream out = null;
        File saveFile;

        try {
            if (hasOption(ioFlagFile) && !hasOption(ioFlagUnpackArchive)) {
                saveFile = new File(path);
                if (saveFile.getParent() == null) {
                    throw new FileException("FileException : save path error " + path);
                }

                File outputDir = new File(saveFile.getParent());
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                out = new FileOutputStream(path, resumeRequested);
            } else {
                out = new ByteArrayOutputStream();
            }
        } catch (Exception e) {
            throw new FileException(e.getMessage());
        }
        return out;
    }

    /**
     * For GET, a non-empty requestBody becomes the query string, so body a=1 turns the URL into
     * URL?a=1, while POST keeps the URL unchanged. timeoutSeconds sets only the connect timeout,
     * so 15 becomes 15000 ms.
     */
    public final HttpURLConnection openConnection() throws IOException, SecureConnectionException {
        HttpURLConnection connection;

        URL url;
        if (hasOption(ioFlagHTTPPost)) {
            url = new URL(this.url);
        } else {
            if (requestBody.length > 0) {
                url = new URL(this.url + "?" + new String(requestBody));
            } else {
                url = new URL(this.url);
            }
        }

        if (url.getProtocol().equals("https")) {
            try {
                HttpsURLConnection tmpConnection = (HttpsURLConnection) url.openConnection();
                if (!hasOption(ioFlagDisableCertificate)) {
                    tmpConnection.setSSLSocketFactory(new SecureTLSSocketFactory());
                }
                tmpConnection.setUseCaches(false);
                tmpConnection.setConnectTimeout(timeoutSeconds * 1000);
                connection = tmpConnection;
            } catch (Exception e) {
                // Any failure while setting up HTTPS, including installing the socket factory,
                // becomes SecureConnectionException, which ends the load with 940.
                throw new SecureConnectionException(e.getMessage());
            }
        } else {
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(timeoutSeconds * 1000);
        }
        return connection;
    }

    /**
     * Accepts 200 and 206 only. A 200 means the full body follows, so resume is dropped and the
     * counters restart; a 206 on a resume keeps bytesDownloaded so counting continues from the
     * Range start. Other IOExceptions pass through to the general catch.
     */
    public final void checkResponseCode(HttpURLConnection connection)
            throws IOException, ResponseException, NetworkException, SecureConnectionException {
        try {
            responseCode = connection.getResponseCode();
            if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_PARTIAL)) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    resumeRequested = false;
                }
                if (!resumeRequested) {
                    contentLength = connection.getContentLength();
                    bytesDownloaded = 0;
                }
            } else {
                throw new ResponseException("ResponseException");
            }
        } catch (SocketException e) {
            throw new NetworkException(e.getMessage());
        } catch (SSLException e) {
            throw new SecureConnectionException(e.getMessage());
        }
    }

    /**
     * For example, requestOption 4098 has ioFlagFile and ioFlagUnpackArchive set, so hasOption(2)
     * is true and hasOption(1) is false.
     */
    public final boolean hasOption(long flag) {
        return (requestOption & flag) != 0;
    }

    /**
     * Every failure here, of any type, becomes NetworkException and is therefore retried.
     */
    public static InputStream openInputStream(HttpURLConnection connection) throws NetworkException {
        try {
            return connection.getInputStream();
        } catch (Exception e) {
            throw new NetworkException(e.getMessage());
        }
    }

    /**
     * The loop body runs once, because success leaves it and every catch throws. Timeouts, unknown
     * hosts and refused connections are retried, SSL failures end the load, and other IOExceptions
     * reach the general catch.
     */
    public final void connectSocket(HttpURLConnection connection)
            throws IOException, NetworkException, SecureConnectionException {
        boolean connected = false;
        while (!connected) {
            try {
                connection.connect();
                connected = true;
            } catch (SocketTimeoutException e) {
                throw new NetworkException(e.getMessage());
            } catch (UnknownHostException e) {
                throw new NetworkException(e.getMessage());
            } catch (ConnectException e) {
                throw new NetworkException(e.getMessage());
            } catch (SSLException e) {
                throw new SecureConnectionException(e.getMessage());
            }
        }
        retryCount = 0;
    }

    /**
     * Prepares the body in this order: encrypt, then Base64-encode, then the optional name prefix.
     * Fixed-length streaming needs the exact byte count, so binaryParamName data with a 10-byte
     * encoded body declares 5 + 10 = 15. Connect-type failures become RequestException and are
     * retried like network errors.
     */
    public final void writeRequestBody(HttpURLConnection connection)
            throws IOException, RequestException, CryptoException, EncodingException {
        OutputStream out = null;

        try {
            connection.setDoOutput(true);
            byte[] convertBuffer = null;
            if (hasOption(ioFlagContentTypeJson)) {
                connection.setRequestProperty("Content-Type", "application/json");
            }

            if (hasOption(ioFlagEncrypt)) {
                if (requestBody.length > 0) {
                    convertBuffer = encryptAes(requestBody, secretKey);
                } else {
                    convertBuffer = requestBody;
                }
            } else {
                convertBuffer = requestBody;
            }

            if (convertBuffer.length > 0) {
                if (hasOption(ioFlagBase64Encode)) {
                    try {
                        convertBuffer = Base64.encode(convertBuffer, Base64.NO_WRAP);
                    } catch (Exception e) {
                        throw new EncodingException(e.getMessage());
                    }
                }
            }

            int postDataLength = convertBuffer.length;
            if (binaryParamName.length() > 0) {
                if (hasOption(ioFlagBinaryParamName)) {
                    String binarySplitKey = binaryParamName + "=";
                    postDataLength += binarySplitKey.length();
                }
            }
            connection.setFixedLengthStreamingMode(postDataLength);

            out = new BufferedOutputStream(connection.getOutputStream());

            if (binaryParamName.length() > 0) {
                if (hasOption(ioFlagBinaryParamName)) {
                    String binarySplitKey = binaryParamName + "=";
                    out.write(binarySplitKey.getBytes("UTF-8"));
                }
            }
            out.write(convertBuffer);
            out.flush();
        } catch (SocketTimeoutException e) {
            throw new RequestException(e.getMessage());
        } catch (UnknownHostException e) {
            throw new RequestException(e.getMessage());
        } catch (ConnectException e) {
            throw new RequestException(e.getMessage());
        }
    }

    /**
     * Copies until read returns -1 or 0, adding each chunk to bytesDownloaded. Read failures
     * become NetworkException or SecureConnectionException, and write failures become
     * FileException, which ends the load with 970.
     */
    public final void copyStream(InputStream in, OutputStream out)
            throws IOException, NetworkException, SecureConnectionException, FileException {
        long beforeTime = System.currentTimeMillis();
        boolean done = false;
        byte[] buffer = new byte[16392];
        while (!done) {
            int byteCount = 0;
            try {
                byteCount = in.read(buffer);
            } catch (SocketException e) {
                throw new NetworkException(e.getMessage());
            } catch (SocketTimeoutException e) {
                throw new NetworkException(e.getMessage());
            } catch (UnknownHostException e) {
                throw new NetworkException(e.getMessage());
            } catch (ProtocolException e) {
                throw new NetworkException(e.getMessage());
            } catch (SSLException e) {
                throw new SecureConnectionException(e.getMessage());
            }
            if (byteCount <= 0) {
                done = true;
                break;
            }
            try {
                out.write(buffer, 0, byteCount);
            } catch (Exception e) {
                throw new FileException(e.getMessage());
            }
            // bytesDownloaded is not reset here, so a resumed download keeps counting from the
            // bytes already on disk.
            bytesDownloaded += byteCount;
            long nowTime = System.currentTimeMillis();
            // Report progress at most every 30 ms
            if (nowTime - beforeTime > 30) {
                // Progress goes out through JetJniLib.networkProgress. No report follows the loop,
                // so the final count is reported only if 30 ms passed before the last chunk.
                JetJniLib.networkProgress(requestId, contentLength, bytesDownloaded);
                beforeTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * With a key of 3 characters, the size rounds to 8 and is raised to 16, and the remaining key
     * bytes stay zero. A 20-character key gives 24, and a 40-character key is cut to 32. Any
     * failure, including a null key or bad padding, becomes CryptoException, which ends the load
     * with 980.
     */
    public static byte[] decryptAes(byte[] decryptData, String secretKey) throws CryptoException {
        try {
            // Key length rounded up to a multiple of 8 bytes, between 16 and 32; longer keys are cut
            int keySize = (secretKey.length() + 7) / 8 * 8;
            if (keySize < 16) {
                keySize = 16;
            }
            byte[] keyArray = new byte[keySize > 32 ? 32 : keySize];
            System.arraycopy(secretKey.getBytes("UTF-8"), 0, keyArray, 0, Math.min(secretKey.getBytes("UTF-8").length, keyArray.length));

            SecretKeySpec aesKey = new SecretKeySpec(keyArray, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            return cipher.doFinal(decryptData);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Uses the same key derivation as decryptAes, so data encrypted here with a given key decrypts
     * there with that key. PKCS5 padding rounds the output up to 16-byte blocks, so 10 bytes
     * become 16 and 16 become 32.
     */
    public static byte[] encryptAes(byte[] encryptData, String secretKey) throws CryptoException {
        try {
            // Key length rounded up to a multiple of 8 bytes, between 16 and 32; longer keys are cut
            int keySize = (secretKey.length() + 7) / 8 * 8;
            if (keySize < 16) {
                keySize = 16;
            }
            byte[] keyArray = new byte[keySize > 32 ? 32 : keySize];
            System.arraycopy(secretKey.getBytes("UTF-8"), 0, keyArray, 0, Math.min(secretKey.getBytes("UTF-8").length, keyArray.length));

            SecretKeySpec aesKey = new SecretKeySpec(keyArray, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            return cipher.doFinal(encryptData);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }


    @Override
    public final void deliverResult(byte[] data) {
        if (isReset()) {
            if (cachedData != null) {
                cachedData = null;
            }
            return;
        }

        cachedData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public final void onStartLoading() {
        // A cached result is redelivered at once, and a new load starts only if content changed or
        // nothing has been cached yet.
        if (cachedData != null) {
            deliverResult(cachedData);
        }

        if (takeContentChanged() || cachedData == null) {
            forceLoad();
        }
    }

    @Override
    public final void onStopLoading() {
        super.onStopLoading();
        // Cancels a load in progress whenever the loader stops, so a later start either reuses the
        // cached result or loads again.
        cancelLoad();
    }

    @Override
    public final void onReset() {
        // Goes through onStopLoading so any load still running is cancelled when the loader is
        // reset.
        super.onReset();
        onStopLoading();
    }
}
