/*
 * Robolectric tests of PayGoogle's purchase path with the IabHelper stub, whose sBought and sOwned
 * decide what the billing side answers. A GameServer stands in for the game's server, which is
 * asked to confirm each purchase by a POST to payBackGoogle.php. A purchase is expected to stay
 * owned until that server answers ok.
 */
package com.AlriFen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import org.cocos2dx.lua.AppStart;
import org.cocos2dx.lua.GameServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayGoogleTest
{
	private final GameServer mServer = new GameServer();

	public PayGoogleTest() throws Exception
	{
	}

	@Before
	public void setUp() throws Exception
	{
		// The stub's sets are static and outlive each test, so they are emptied before the app
		// starts.
		IabHelper.sBought.clear();
		IabHelper.sOwned.clear();
		AppStart.start();
		PayGoogle.SetConfirmAddr(mServer.addr());
	}

	@After
	public void tearDown()
	{
		AppStart.stop();
		mServer.close();
	}

	/** The purchase the game's server was asked to confirm, once it was */
	private JSONObject confirmed() throws Exception
	{
		assertTrue(AppStart.idleUntil(() -> !mServer.mRequests.isEmpty(), 5000));
		String request = mServer.mRequests.get(0);
		assertTrue(request, request.startsWith("POST /payBackGoogle.php purchase="));
		// The body is purchase=<URL-encoded JSON>&signature=<signature>, so the text between the
		// first '=' and '&signature=' decodes back into the purchase JSON.
		String purchase = request.substring(request.indexOf('=') + 1, request.indexOf("&signature="));
		return new JSONObject(URLDecoder.decode(purchase, "UTF-8"));
	}

	@Test
	public void setupConfirmsAPurchaseOwnedAndNotConsumed() throws Exception
	{
		// Recharge returns false until SetPublicKey has been called; the key leads to a setup
		// whose inventory holds gems_500, and gems_500 is then sent for confirmation.
		assertFalse(PayGoogle.Recharge("gems_100"));
		IabHelper.SetBoughtForTest("gems_500", true);
		PayGoogle.SetPublicKey("MIIBIjANBgkq");
		assertEquals("gems_500", confirmed().getString("productId"));
		assertTrue(PayGoogle.Recharge("gems_100"));
	}

	@Test
	public void buyingUnpaidSendsNothingBoughtSendsTheUserIdAndAnAnswerNotOkKeepsIt() throws Exception
	{
		PayGoogle.SetPublicKey("MIIBIjANBgkq");
		PayGoogle.SetUserId(7);
		assertTrue(PayGoogle.Recharge("gems_100"));
		AppStart.idleUntil(() -> false, 500);
		// A purchase flow that is not paid ends in failure in the stub, and no request reaches the
		// server within 0.5 s.
		assertEquals(0, mServer.mRequests.size());

		mServer.mAnswer = "fail";
		IabHelper.SetBoughtForTest("gems_100", false);
		assertTrue(PayGoogle.Recharge("gems_100"));
		JSONObject purchase = confirmed();
		assertEquals("gems_100", purchase.getString("productId"));
		// The payload is the id given to SetUserId, sent as text.
		assertEquals("7", purchase.getString("developerPayload"));
		AppStart.idleUntil(() -> false, 500);
		// The answer fail is not ok, so the purchase is still owned and unconsumed.
		assertEquals(1, IabHelper.sOwned.size());
	}

	@Test
	public void anOkFromTheServerConsumesThePurchase() throws Exception
	{
		mServer.mAnswer = "ok";
		PayGoogle.SetPublicKey("MIIBIjANBgkq");
		IabHelper.SetBoughtForTest("gems_100", false);
		PayGoogle.Recharge("gems_100");
		confirmed();
		// The stub's signature is empty, so the body ends with an empty signature value.
		assertTrue(mServer.mRequests.get(0).endsWith("&signature="));
		assertTrue(AppStart.idleUntil(() -> IabHelper.sOwned.isEmpty(), 5000));
	}
}
