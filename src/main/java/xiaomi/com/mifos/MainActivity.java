/*
 * Connects a Flutter app to native Android features over two method channels. It covers account
 * sign-in, token refresh and sign-out through NiceMiAccountManager, periodic location work through
 * WorkManager, an in-app camera screen, image watermarking, social sharing and a developer-mode
 * check. Calls that cannot answer at once keep their MethodChannel.Result in a field, and
 * onActivityResult picks the pending one by request code. Sign-in can take more than one round: an
 * account screen result leads to a token fetch, and that fetch may launch another screen under the
 * same request code before anything is answered.
 */
package xiaomi.com.mifos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import xiaomi.com.mifos.camera.AiCameraActivity;
import xiaomi.com.mifos.camera.ImageWaterMark;
import xiaomi.com.mifos.geoFencing.AndroidDeveloperMode;
import xiaomi.com.mifos.geoFencing.LocationTrackingWorker;
import xiaomi.com.mifos.socialMedia.SocialShareHelper;

public class MainActivity extends FlutterActivity {
    /**
     * Every call below except the developer-mode check arrives on this channel, so the Dart side
     * must use exactly this name.
     */
    private static final String CHANNEL = "xioami.fso/login";

    /**
     * These are the method names the Dart side sends, or the status strings it gets back; the
     * login and sign-out success values share the same text.
     */
    private static final String startGeoFencing = "startGeofencingService";
    private static final String stopGeoFencing = "stopGeofencingService";
    private static final String SDK_LOGIN_SUCCESS = "success";
    private static final String SDK_LOGIN_FAILED = "fail";
    private static final String SDK_LOGIN_CANCELLED = "cancel";
    private static final String GEO_FENCE_TAG = "Geo Fencing";
    private static final String SDK_SIGNOUT_SUCCESS = "success";
    private static final String SDK_SIGNOUT_FAILURE = "failed";
    private static final String SDK_GET_USER_DATA = "getUserData";
    private static final String SDK_SIGN_OUT = "signOut";
    private static final String SDK_TOKEN_REFRESH = "refresh";
    private static final String SDK_AUTH_REFRESH = "refresh_token";
    private static final String ADD_WATERMARK = "addWaterMark";
    private static final String OPEN_CAMERA = "openCamera";
    /**
     * Kept distinct from the sign-in flow's REQUEST_CODE_ADD_ACCOUNT, because onActivityResult
     * dispatches on the request code.
     */
    private static final int AI_CAMERA_REQUEST_CODE = 1001;
    /**
     * Set when openCamera is accepted and cleared only in onActivityResult for
     * AI_CAMERA_REQUEST_CODE, so every openCamera call in between is answered with ALREADY_ACTIVE.
     */
    private boolean isCameraActivityStarted = false;

    private static final String DEV_MODE_CHANNEL = "dev_mode_checker";
    private static final String DEV_MODE_CHECK = "isDeveloperMode";

    private static final String SOCIAL_SHARE = "socialMediaShare";

    private static final String TAG = "MainActivity";

    /**
     * Obtained in onCreate; all sign-in, token and sign-out work goes through it.
     */
    private NiceMiAccountManager mMiAccountManager;

    /**
     * Pending replies for calls answered later from callbacks or onActivityResult. Only
     * cameraResult is set back to null after it replies.
     */
    MethodChannel.Result mSignInResult;
    MethodChannel.Result mRefreshTokenResult;
    MethodChannel.Result cameraResult;

    /**
     * Shared by sign-in and token refresh. A refresh call overwrites it, so a sign-in retry in
     * onActivityResult uses whatever sid is stored at that moment.
     */
    String mSid;
    private SocialShareHelper socialShareHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, so both are ready by the time the channel handlers installed
        // during engine setup can run.
        mMiAccountManager = NiceMiAccountManager.getInstance(getApplication());
        socialShareHelper = new SocialShareHelper(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // The handler receives each call from Dart, and each branch must answer through result
        // exactly once, either now or from a stored field.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler(
                (call, result) -> {
                    switch (call.method) {
                        case startGeoFencing:
                            startGeoFencingService(call, result);
                            break;
                        case stopGeoFencing:
                            stopGeoFencingService(result);
                            break;
                        case SDK_GET_USER_DATA:
                            // The sid and Result are kept in fields because the answer may come
                            // later, from onActivityResult with REQUEST_CODE_ADD_ACCOUNT, which
                            // reuses both.
                            mSid = call.argument("sid");
                            mSignInResult = result;
                            showLoginPage(mSid, mSignInResult);
                            break;
                        case SDK_SIGN_OUT:
                            signOut(result);
                            break;
                        case SDK_TOKEN_REFRESH:
                            mSid = call.argument("sid");
                            mRefreshTokenResult = result;
                            refreshToken(mSid, mRefreshTokenResult);
                            break;
                        case SDK_AUTH_REFRESH:
                            String newToken = call.argument("token");
                            String security = call.argument("security");
                            String sid = call.argument("sid");
                            refreshTokenOnExpiration(newToken, security, sid, result);
                            break;
                        case OPEN_CAMERA:
                            // Rejects a second camera request while one is pending; the return
                            // leaves the handler without touching cameraResult.
                            if (isCameraActivityStarted) {
                                result.error("ALREADY_ACTIVE", "Camera is already open", null);
                                return;
                            }
                            isCameraActivityStarted = true;
                            // call.argument returns boxed values, so unboxing into boolean throws
                            // if Dart leaves out any of these flags; all of them are required.
                            boolean isFrontCamera = call.argument("useFrontCamera");
                            boolean showWaterMark = call.argument("showWatermark");
                            boolean detectFace = call.argument("detectFace");
                            boolean allowCameraSwitch = call.argument("allowCameraSwitch");
                            String instruction = call.argument("instruction");
                            boolean showFaceMask = call.argument("showFaceMask");

                            // Defaults passed to the camera when no watermark is wanted: empty
                            // text and a height of 0.
                            String waterMarkContent = "";
                            int containerHeight = 0;

                                if (showWaterMark) {
                                     waterMarkContent = call.argument("waterMarkContent");
                                     // Read only when showWaterMark is true, and the height must
                                     // arrive as an integer to unbox into int.
                                     containerHeight = call.argument("waterMarkContainerHeight");
                                 }
                                // Stored before the launch so onActivityResult can reply once the
                                // camera screen returns.
                                cameraResult = result;
                                openCamera(isFrontCamera,showWaterMark,waterMarkContent,containerHeight,detectFace,allowCameraSwitch,instruction,showFaceMask);
                            break;
                        case ADD_WATERMARK:
                                 String waterMarkContentText = call.argument("waterMarkContent");
                                 int containerHeights = call.argument("waterMarkContainerHeight");
                                 // The image bytes must be present; createWaterMark reads their
                                 // length directly.
                                 byte[] imageData = call.argument("image");
                                 createWaterMark(imageData,waterMarkContentText,containerHeights,result);

                            break;
                        case SOCIAL_SHARE:
                            socialShareHelper.shareToSocialMediaPlatform(call, result);
                            break;
                        default:
                            result.notImplemented();
                    }
                });
        // A second channel serves only the developer-mode query and answers unknown methods as not
        // implemented.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), DEV_MODE_CHANNEL).setMethodCallHandler(
                (call, result) -> {
                    switch (call.method) {
                        case DEV_MODE_CHECK:
                            checkDeveloperModeEnable(result);
                            break;
                        default:
                            result.notImplemented();
                    }
                });
    }

    private void checkDeveloperModeEnable(MethodChannel.Result result) {
        // Answers synchronously with the boolean from the checker.
        boolean developerModeEnable = AndroidDeveloperMode.DeveloperChecker.INSTANCE.checkDeveloperModeEnabled(this);
        result.success(developerModeEnable);
    }
    private void startGeoFencingService(@NonNull MethodCall call, MethodChannel.Result result) {
        // All five arguments are required, since they are unboxed into primitives.
        double latitude = call.argument("latitude");
        double longitude = call.argument("longitude");
        String baseUrl = call.argument("base_url");
        int stopTime = call.argument("stop_time");
        int distance = call.argument("distance");

        // The base URL also goes to shared preferences, so it is kept outside the work input data
        // as well.
        storeGeoTagData(baseUrl);
        Essentials.printIfDebug(GEO_FENCE_TAG, "lat\t" + latitude + "\tlong\t" + longitude);
        Data inputData = new Data.Builder()
                .putDouble("latitude", latitude)
                .putDouble("longitude", longitude)
                .putString("base_url", baseUrl)
                .putInt("stop_time", stopTime)
                .putInt("distance", distance).build();

        // Runs every 20 minutes, and only when a network is connected; the fence values travel in
        // the input data under the same keys Dart used.
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(LocationTrackingWorker.class, 20, TimeUnit.MINUTES)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();

        // Enqueued under the unique name GeoFencingWork with UPDATE, so calling start again
        // changes the existing work instead of adding a second one. stopGeoFencingService cancels
        // it by the same name.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("GeoFencingWork", ExistingPeriodicWorkPolicy.UPDATE, periodicWorkRequest);
        // Replies as soon as the work is enqueued, not after it runs.
        result.success("Done");
    }

    private void storeGeoTagData(String baseUrl) {
        SharedPrefUtil.INSTANCE.putString(this, "base_url", baseUrl);
    }

    private void stopGeoFencingService(MethodChannel.Result result) {
        // Cancels by the unique name and always answers true, even if no such work was scheduled.
        WorkManager.getInstance(this).cancelUniqueWork("GeoFencingWork");
        Essentials.printIfDebug("Geo Service", "Stop");
        result.success(true);
    }

    private void openCamera(boolean isFrontCamera,boolean showWaterMark, String waterMarkContent, int containerHeight,boolean detectFace,boolean allowCameraSwitch, String instruction, boolean showFaceMask) {
        // Each option is passed as an extra under the same key the Dart call used.
        Intent intent = new Intent(getApplicationContext(), AiCameraActivity.class);
             intent.putExtra("useFrontCamera", isFrontCamera);
             intent.putExtra("showWatermark", showWaterMark);
             intent.putExtra("detectFace", detectFace);
             intent.putExtra("waterMarkContent",waterMarkContent);
             intent.putExtra("waterMarkContainerHeight",containerHeight);
             intent.putExtra("allowCameraSwitch",allowCameraSwitch);
             intent.putExtra("instruction", instruction);
             intent.putExtra("showFaceMask",showFaceMask);
            // The outcome comes back through onActivityResult with AI_CAMERA_REQUEST_CODE, where
            // handleAiCameraResult answers cameraResult.
            startActivityForResult(intent, AI_CAMERA_REQUEST_CODE);
    }



    /**
     * The callback answers only on "FAILED" (any case). Otherwise the Result stays pending until
     * onActivityResult with REQUEST_CODE_ADD_ACCOUNT replies.
     */
    private void showLoginPage(String sid, final MethodChannel.Result loginResult) {
        mMiAccountManager.signIn(this, sid, accountData -> {
            // A failed sign-in is reported to Dart with loginStatus "cancel", the same map as a
            // dismissed login screen, not "fail".
            if (accountData.equalsIgnoreCase("FAILED")) {
                loginResult.success(getLoginCancellationData());
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pending sign-in whose screen returns RESULT_OK goes on to fetch the token with the
        // stored sid. Any other result code answers cancel. If no sign-in is pending, the result
        // is ignored.
        if (NiceMiAccountManager.REQUEST_CODE_ADD_ACCOUNT == requestCode) {
            if (mSignInResult != null) {
                if (resultCode == Activity.RESULT_OK) {
                    getServiceToken(mSid, mSignInResult);
                } else {
                    mSignInResult.success(getLoginCancellationData());
                }
            }
        }
        else if (requestCode == AI_CAMERA_REQUEST_CODE){
            // Cleared whatever the outcome, so the camera can be opened again. cameraResult is
            // then set to null so a later result with this code does not reply twice.
            isCameraActivityStarted = false;
            if (cameraResult != null) {
                handleAiCameraResult(resultCode, data);
                cameraResult = null;
            }
        }
    }

    /**
     * Returns the text "Not logged In" instead of null when there is no account, so the accountId
     * value in replies has a string when no account exists.
     */
    private String getAccountId() {
        Essentials.printIfDebug(TAG, "getAccountId: " + mMiAccountManager.getAccount());
        if (mMiAccountManager.getAccount() == null) {
            return "Not logged In";
        }
        String userId = mMiAccountManager.getAccount().name;
        Essentials.printIfDebug(TAG, "getAccountId: " + userId);

        return userId;
    }


    /**
     * A null Result is skipped. Otherwise exactly one reply is sent: a non-empty token gives a
     * success map. A null result or an empty token goes through getUserData with null and gives
     * the fail map, with blank token fields and the current accountId.
     */
    private void callbackServiceToken(ServiceTokenResult tokenResult, MethodChannel.Result loginResult) {
        if (loginResult == null) return;
        // A null result (refresh without an account) fails like an empty token.
        if (tokenResult == null || TextUtils.isEmpty(tokenResult.serviceToken)) {
            Essentials.printIfDebug(TAG, "Token is null");
            Map<String, String> tokenResponse = getUserData(getAccountId(), null);
            loginResult.success(tokenResponse);
        } else {
            Essentials.printIfDebug(TAG, "onReceive Token cUserId" + tokenResult.cUserId + "userId " + tokenResult.userId);
            Map<String, String> tokenResponse = getUserData(getAccountId(), tokenResult);
            loginResult.success(tokenResponse);
        }
    }


    private void getServiceToken(String sid, final MethodChannel.Result loginResult) {
        mMiAccountManager.getServiceToken(sid, tokenResult -> {
            // Only presence is logged, not the token text.
            Essentials.printIfDebug(TAG, "Token: " + (TextUtils.isEmpty(tokenResult.serviceToken) ? "empty" : "present"));
            // An empty token that comes with an intent needs user action. The intent is launched
            // with REQUEST_CODE_ADD_ACCOUNT, and onActivityResult then retries with mSid and
            // mSignInResult, not with the loginResult given here.
            if (TextUtils.isEmpty(tokenResult.serviceToken) && tokenResult.intent != null) {
                startActivityForResult(tokenResult.intent, NiceMiAccountManager.REQUEST_CODE_ADD_ACCOUNT);
            } else callbackServiceToken(tokenResult, loginResult);
        });
    }

    private void refreshToken(String sid, final MethodChannel.Result loginResult) {
        // The callback comes first and the sid second in this call; every outcome ends in
        // callbackServiceToken.
        mMiAccountManager.refreshServiceToken(tokenResult -> {
            Essentials.printIfDebug(TAG, "refreshToken");
            callbackServiceToken(tokenResult, loginResult);
        }, sid);
    }

    private void refreshTokenOnExpiration(String oldToken, String legacyStatus, String sid, final MethodChannel.Result loginResult) {
        // Runs synchronously on the handler's thread, and the Dart "security" argument is passed
        // as legacyStatus. For example, a result whose token is "" skips the null check and
        // reaches the inner else, which answers with the fail map just as a null result does.
        ServiceTokenResult tokenResult = mMiAccountManager.refreshAuthToken(sid, legacyStatus, oldToken);
        if (tokenResult == null || tokenResult.serviceToken == null) {
            Map<String, String> tokenResponse = getUserData(getAccountId(), null);
            loginResult.success(tokenResponse);
        } else {
            Essentials.printIfDebug("TOKEN", tokenResult.toString());
            if (!TextUtils.isEmpty(tokenResult.serviceToken)) {
                Essentials.printIfDebug(TAG, "onReceive Token cUserId" + tokenResult.cUserId + "userId " + tokenResult.userId);
                Map<String, String> tokenResponse = getUserData(getAccountId(), tokenResult);
                loginResult.success(tokenResponse);
            } else {
                Map<String, String> tokenResponse = getUserData(getAccountId(), null);
                loginResult.success(tokenResponse);
            }
        }
    }

    private void signOut(MethodChannel.Result signOutResult) {

        // Always replies with a map whose signoutStatus is "success" or "failed", depending on the
        // boolean the manager reports.
        mMiAccountManager.signOut(isSignedOut -> {
            Essentials.printIfDebug(TAG, "onReceive SignOut Value: " + isSignedOut);
            if (isSignedOut) {
                signOutResult.success(getSuccessfulSignOutValue());
            } else {
                signOutResult.success(getFailureSignOutValue());
            }
        });
    }


    /**
     * Either branch fills the same six keys, so Dart can read every key in both cases. Only
     * serviceToken is checked, so cUserId, userId and security are copied as they are, which may
     * be null.
     */
    private Map<String, String> getUserData(String accountId, ServiceTokenResult tokenResult) {
        Map<String, String> userData = new HashMap<>();
        if (tokenResult == null || tokenResult.serviceToken == null) {
            userData.put("loginStatus", SDK_LOGIN_FAILED);
            userData.put("accountId", accountId);
            userData.put("token", "");
            userData.put("cUserId", "");
            userData.put("userId", "");
            userData.put("security", "");
        } else {
            userData.put("loginStatus", SDK_LOGIN_SUCCESS);
            userData.put("accountId", accountId);
            userData.put("token", tokenResult.serviceToken);
            userData.put("cUserId", tokenResult.cUserId);
            userData.put("userId", tokenResult.userId);
            userData.put("security", tokenResult.security);
        }
        return userData;
    }

    /**
     * Holds only loginStatus; unlike getUserData's maps, it has no accountId or token keys.
     */
    private Map<String, String> getLoginCancellationData() {
        Map<String, String> loginCancelData = new HashMap<>();
        loginCancelData.put("loginStatus", SDK_LOGIN_CANCELLED);
        return loginCancelData;
    }

    private Map<String, String> getSuccessfulSignOutValue() {
        Map<String, String> signOutData = new HashMap<>();
        signOutData.put("signoutStatus", SDK_SIGNOUT_SUCCESS);
        return signOutData;
    }

    private Map<String, String> getFailureSignOutValue() {
        Map<String, String> signOutData = new HashMap<>();
        signOutData.put("signoutStatus", SDK_SIGNOUT_FAILURE);
        return signOutData;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. It does not close the stream;
     * callers close it with try-with-resources.
     */
    private byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Every path answers with success and a map, never with error, so Dart must check the
     * "success" key. A cancelled or failed camera screen reports the same "Failed to read image
     * data" text as a read error. faceCount falls back to 0 when the extra is missing.
     */
    private void handleAiCameraResult(int resultCode, Intent data) {
        if (cameraResult != null) {
            if (resultCode == Activity.RESULT_OK) {
                int faceCount = data != null ? data.getIntExtra("faceCount", 0) : 0;
                String imageUriString = data != null ? data.getStringExtra("imageUri") : null;
                Uri imageUri = imageUriString != null ? Uri.parse(imageUriString) : null;
                // The picture is passed back only as a content URI string, so its bytes are read
                // here and returned inline as imageData.
                if (imageUri != null) {
                    try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                        byte[] imageData = getBytesFromInputStream(inputStream);
                        Map<String, Object> responseMap = new HashMap<>();
                        responseMap.put("success", true);
                        responseMap.put("faceCount", faceCount);
                        responseMap.put("imageData", imageData);
                        cameraResult.success(responseMap);
                    } catch (IOException e) {
                        Map<String, Object> errorMap = new HashMap<>();
                        errorMap.put("success", false);
                        errorMap.put("error", "Failed to read image data");
                        cameraResult.success(errorMap);
                    }
                } else {
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("success", false);
                    errorMap.put("error", "Image URI is null");
                    cameraResult.success(errorMap);
                }
            } else {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("success", false);
                errorMap.put("error", "Failed to read image data");
                cameraResult.success(errorMap);
            }
        }
    }

    private void createWaterMark(byte[] imageData,String waterMarkContentText, int containerHeights, MethodChannel.Result result) {
        // Decodes the incoming bytes into a Bitmap, has the watermark written to a file, then
        // reads that file back so Dart gets the marked image as bytes.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
         File file = ImageWaterMark.Companion.addWatermark(this, bitmap, waterMarkContentText,containerHeights);
        Uri uri = Uri.fromFile(file);
        if (uri != null) {
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                byte[] imageDatas = getBytesFromInputStream(inputStream);
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("success", true);
                responseMap.put("imageData", imageDatas);
                result.success(responseMap);
            } catch (IOException e) {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("success", false);
                errorMap.put("error", "Failed to read image data");
                result.success(errorMap);
            }
        }
    }
}
