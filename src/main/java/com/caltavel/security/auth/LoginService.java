/*
 * Authenticates a user id and password against person records from DataAccess, using a JAAS
 * CallbackHandler to prompt for whatever is missing or wrong, for up to three rounds. login()
 * finds the id in Env and then either reuses the stored password or prompts. A successful check
 * stores the person and home concept on the instance, writes both ids to Env and writes a presence
 * file. The static loggedIn flag makes later login calls return LOGGED_IN until logout() clears
 * it.
 */
package com.caltavel.security.auth;

import com.cluck.jxta.presence.PresenceData;
import com.caltavel.DataServices;
import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.Person;
import com.caltavel.util.Env;

import java.io.FileOutputStream;
import java.security.MessageDigest;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;

import org.apache.log4j.Logger;

public class LoginService
{
	public static final int SUCCESS = 100;
	public static final int LOGGED_IN = 101;
	public static final int BAD_USER_ID = -100;
	public static final int BAD_PASSWORD = -101;

	/**
	 * Static, so one flag is shared by all instances.
	 */
	private static boolean loggedIn = false;
	private static transient Logger LOG = Logger.getLogger(LoginService.class);

	private int retries = 3;
	private CallbackHandler handler;
	private DataAccess da;
	private Person person;
	private Concept defaultNode;

	public LoginService()
	{
		this(null);
	}

	public LoginService(DataServices dataServices)
	{
		this(null, dataServices);
	}

	/**
	 * Without DataServices, da stays null until setDataAccess is called, and every credential
	 * check needs it.
	 */
	public LoginService(CallbackHandler handler, DataServices dataServices)
	{
		if(dataServices != null)
			this.da = dataServices.getDataAccess();
		this.handler = handler;
	}

	public void setCallbackHandler(CallbackHandler handler) { this.handler = handler; }
	public void setDataAccess(DataAccess da) { this.da = da; }

	public CallbackHandler getCallbackHandler() { return handler; }

	public int authenticate(String userid, byte[] pass)
	{
		// A handler is required; without one the process ends with status 1.
		if(handler == null)
		{
			System.out.println("LoginService callback handler is null. Unable to login. Exiting application.");
			System.exit(1);
		}

		boolean tryAgain = true;
		boolean promptUser = false;
		TextInputCallback idCallback = null;
		if(userid != null && userid.length() > 0)
			idCallback = new TextInputCallback("Please enter your user id:", userid);
		else
			idCallback = new TextInputCallback("Please enter your user id:");
		PasswordCallback passCallback = new PasswordCallback("Please enter your password:", false);
		Callback[] callbacks = null;
		// Prompts only for what is missing: userid "ann" with a null pass asks just for the
		// password, and uid later falls back to "ann". With both given, no prompts are chosen
		// until the first check fails.
		if(userid == null && pass == null)
			callbacks = new Callback[] {idCallback, passCallback};
		else if(userid != null && pass == null)
			callbacks = new Callback[] {passCallback};
		else if(userid == null && pass != null)
			callbacks = new Callback[] {idCallback};

		if(userid == null || pass == null)
			promptUser = true;
		int result = 0;
		if(!promptUser)
		{
			result = checkCredentials(userid, pass);
			// Within authenticate only this path sets loggedIn; a success in the retry loop leaves
			// that to the caller, as login() does.
			if(result == SUCCESS)
			{
				loggedIn = true;
				return SUCCESS;
			}
			else if(result == BAD_USER_ID)
				callbacks = new Callback[] {idCallback, passCallback};
			if(result == BAD_PASSWORD)
				callbacks = new Callback[] {passCallback};
		}
		// A handler exception is printed and the check still runs with the fallback values; the
		// retry message is skipped after the last round.
		for(int i = 0; i < retries; i++)
		{
			try
			{
				handler.handle(callbacks);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			String uid = idCallback.getText() == null ? userid : idCallback.getText();
			// Unanswered callbacks give null, so the arguments are used; the password chars become
			// bytes in the platform charset.
			byte[] pwd = passCallback.getPassword() == null ?
				pass : (new String(passCallback.getPassword())).getBytes();
			result = checkCredentials(uid, pwd);
			if(result == SUCCESS)
				return SUCCESS;
			else if(i+1 != retries)
				try { handler.handle(new Callback[] {new TextOutputCallback(
					TextOutputCallback.ERROR, "Login failed. Please try again.\n")}); }
				catch(Exception e) {}
		}
		// The final code is shown as text, e.g. "-101" for a wrong password.
		try	{ handler.handle(new Callback[] {new TextOutputCallback(
			TextOutputCallback.INFORMATION, String.valueOf(result))}); }
		catch(Exception e)	{}
		return result;
	}

	public int login(byte[] password)
	{
		if(loggedIn)
			return LOGGED_IN;

		// No prompt here; a missing Env user id gives BAD_USER_ID.
		int result = checkCredentials(Env.get("com.caltavel.user.id"), password);
		loggedIn = result == SUCCESS;
		return result;
	}

	public int login()
	{
		if(loggedIn)
			return LOGGED_IN;

		int result = 0;
		LOG.debug("Env User [id=" + Env.get("com.caltavel.user.id") + ", public id=" +
			Env.get("com.caltavel.user.public.id") + "]");
		Person p = null;
		if(Env.get("com.caltavel.user.id") != null)
		{
			p = (Person)da.select().user( Env.get("com.caltavel.user.id") );
		}
		// Falls back to the public id and writes that person's id back as the user id.
		if(p == null)
		{
			p = (Person)da.select().user( Env.get("com.caltavel.user.public.id") );
			if(p != null)
				Env.set("com.caltavel.user.id",p.getID());
		}

		boolean newReg = System.getProperty("new_reg") != null;
		// The Env auto-login flag or the new_reg system property reuses the stored password;
		// otherwise only the password is asked, or both when no person was found.
		if((p != null) && ((Env.getBoolean("com.caltavel.security.login.auto")) || (newReg)))
		{
			result = authenticate( p.getID(), p.getPassword() );
		}
		else if (p != null)
		{
			result = authenticate( p.getID(), null );
		}
		else
		{
			result = authenticate(null, null);
		}

		loggedIn = result == SUCCESS;
		return result;
	}

	public void logout()
	{
		loggedIn = false;
	}

	public Person getUser() { return person; }
	public Concept getDefaultNode() { return defaultNode; }

	private int checkCredentials(String id, byte[] pass)
	{
		if(id == null) return BAD_USER_ID;

		Person p = (Person) da.select().user(id);

		if(p != null)
		{
			// compared in constant time; stored profiles hold the password bytes themselves
			if(MessageDigest.isEqual(p.getPassword(), pass))
			{
				// These values back getUser(), getDefaultNode() and the Env ids that login() reads
				// next time.
				this.person = p;
				person.setPresence("Offline");
				Env.set("com.caltavel.user.id", p.getID() );
				Env.set("com.caltavel.user.public.id", p.getPublicID() );
				this.defaultNode = da.select().concept(p, p.getHomeID());

				// NOTE: preliminary presence data file created here
				createPresenceDataFile(p);

				return SUCCESS;
			}
			else
				return BAD_PASSWORD;
		}
		else
			return BAD_USER_ID;
	}

	/**
	 * Overwrites the file named by the Env key JXTA_PRESENCE_DATA with one "presence=" line marked
	 * Online; failures are ignored, so the login result is unaffected.
	 */
	private void createPresenceDataFile(Person p)
	{
		try
		{
			PresenceData presenceData = new PresenceData(p.getFormattedName(),
			   p.getPublicID(), p.getID(), "Online");
			FileOutputStream out = null;
			out = new FileOutputStream(Env.get("JXTA_PRESENCE_DATA"));
			out.write(("presence=" + presenceData).getBytes());
			out.close();
		}
		catch(Exception ex)  {}
	}
}
