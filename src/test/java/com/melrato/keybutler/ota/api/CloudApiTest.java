/*
 * Exercises the app's cloud API wrappers (SigningApi, AccountApi and BackupApi) against a test
 * backend that is started before each test and stopped after it. Accounts are made through
 * TestBackend.signUp, which reads the mailed validation code from the server. AccountApi calls
 * take no token and rely on the session that logIn writes to tbParam.
 */
package com.melrato.keybutler.ota.api;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.model.Page;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignInData;
import com.melrato.keybutler.ota.model.SignUpData;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Signs up with the code the server mailed, and returns the account. */
    static PrivateAccount signUp(BackendServer server, String email) {
        // Public key hex 0a0b0c comes back as the bytes publicInfoByEmailAndUnknownEmail expects.
        return TestBackend.signUp(server, email, "0a0b0c");
    }

    @Test
    public void signUpSignInAndSignOut() {
        SignUpData wrong = new SignUpData();
        wrong.email = "ann@example.com";
        // A code of x does not match the one sent, so sign-up is refused as invalid data.
        wrong.code = "x";
        SigningApi.sendValidationCode(wrong.email);
        ResultWithData<PrivateAccount> refused = SigningApi.signUp(wrong);
        assertEquals(Result.REQUEST_DATA_INVALID, refused.result);
        assertTrue(refused.message.contains("Validation not correct"));

        PrivateAccount account = signUp(server, "ann@example.com");
        assertEquals(32, account.uuid.length());

        SignInData in = new SignInData();
        in.email = "ann@example.com";
        in.password = "wrong";
        ResultWithData<PrivateAccount> bad = SigningApi.signIn(in);
        assertEquals(Result.REQUEST_DATA_INVALID, bad.result);
        assertEquals("Not valid password", bad.message);

        // secret is the password TestBackend.signUp sets.
        in.password = "secret";
        String token = SigningApi.signIn(in).data.token;
        assertEquals(Result.SUCCESS, SigningApi.signOut(token));
        // The first sign-out ends the session, so the same token then gets BECOME_GHOST.
        assertEquals(Result.BECOME_GHOST, SigningApi.signOut(token));
    }

    /** Stores the session as the sign-in page does: login "1" and the token in tbParam. */
    static void logIn(String token) {
        ContentValues cv = new ContentValues();
        cv.put("IsLogin", "1");
        cv.put("Token", token);
        Context ctx = RuntimeEnvironment.getApplication();
        Infos.singleton(ctx).W_db_Open("Update", "", null, ctx, false, cv, "tbParam");
    }

    @Test
    public void publicInfoByEmailAndUnknownEmail() {
        // The account calls below take no token and so depend on the session stored here.
        logIn(signUp(server, "bob@example.com").token);

        ResultWithData<PublicAccount> bob = AccountApi.getPublicInfo("bob@example.com");
        assertArrayEquals(new byte[]{0x0a, 0x0b, 0x0c}, bob.data.publicKey);
        // Looking the account up by its FID must return that same FID.
        assertEquals(bob.data.FID, AccountApi.getPublicInfoByFIDs(new String[]{bob.data.FID}).data[0].FID);
        assertEquals(Result.REQUEST_DATA_INVALID, AccountApi.getPublicInfo("nobody@example.com").result);
    }

    @Test
    public void backupTablesComeInPages() {
        String token = signUp(server, "cy@example.com").token;
        // Posts 150 log entries straight to the server's handler, bypassing the app.
        for (int i = 0; i < 150; i++)
            server.backend().handle("POST", "/api/backup/bpslog/", token, "{\"event\":" + i + "}");

        assertEquals(Integer.valueOf(150), BackupApi.getTotalCount(token).data);
        Page first = BackupApi.download(token, "BPSLog", 1).data;
        // Pages hold 100 rows, so 150 rows give 100 then 50, and the last page has no next link.
        assertEquals(100, first.getResults().size());
        Page last = BackupApi.download(token, "BPSLog", 2).data;
        assertEquals(50, last.getResults().size());
        assertNull(last.getNext());
    }
}
