/*
 * These tests check, against a backend started fresh for each test, that suspending a client needs
 * the client to exist and needs the caller to be the account that added it; signUpAs switches the
 * acting account by storing a new token in tbParam.
 */
package com.melrato.quaretor.cloud_centric;

import static org.junit.Assert.*;

import android.content.ContentValues;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.api.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ClientApiTest {
	private BackendServer server;

	@Before
	public void startServer() throws Exception {
		// A new backend per test, so accounts and clients from one test never reach another.
		server = TestBackend.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private void signUpAs(String email) {
		ContentValues param = new ContentValues();
		param.put("Token", TestBackend.signUp(server, email, "0a").token);
		// The later API calls in the test act as whichever account last signed up; the second half
		// of the test relies on this.
		Infos.singleton(MyApp.mContext).W_db_Open("Update", "", null, MyApp.mContext, false, param, "tbParam");
	}

	private static Data_Add_Client.Add_Client_V2_Data client() {
		Data_Add_Client.Add_Client_V2_Data data = new Data_Add_Client.Add_Client_V2_Data();
		// Same DID and FID that the suspend calls use, so the add and the suspends refer to one
		// client.
		data.DID_Str = "0101";
		data.FID_Str = "0a0b";
		data.AR_Data_PK = new Data_Add_Client.AccessRight_Data_PK();
		data.AR_Data_PK.start = "";
		data.AR_Data_PK.end = "";
		return data;
	}

	@Test
	public void onlyTheClientsAdminMayChangeIt() {
		signUpAs("ann@example.com");
		// Before any add, the backend answers the suspend with a reply containing "NOT FOUND".
		assertTrue(API_Suspend_Client.SuspendClient_V2_Post("0101", "0a0b", true).contains("NOT FOUND"));
		assertEquals("Success", API_Update_Client.AddClient_V2_Post(client(), "examplevendor"));
		assertEquals("Success", API_Suspend_Client.SuspendClient_V2_Post("0101", "0a0b", true));
		// Reads the backend's own record, so the suspend is proven to have been stored and not
		// only answered.
		assertTrue(server.backend().client("0101", "0a0b").get("is_suspended").getAsBoolean());

		signUpAs("bob@example.com");
		// Bob adds the same DID and FID pair, gets CONFLICT, and is then refused the suspend as a
		// non-admin.
		assertEquals("CONFLICT", API_Update_Client.AddClient_V2_Post(client(), "examplevendor"));
		assertTrue(API_Suspend_Client.SuspendClient_V2_Post("0101", "0a0b", false).contains("You are not the admin"));
	}
}
