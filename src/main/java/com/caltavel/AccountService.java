/*
 * Exposes account status, expiry and identity by delegating every query to an AccountServiceModel.
 * Constructors build a default model from null, a user's id or an account id, and all pass through
 * the model constructor, which also refreshes the static default account URL from the app property
 * list. Status codes map to the is* predicates, and good standing means TRIAL or MEMBER.
 */
package com.caltavel;

import com.caltavel.user.User;
import com.caltavel.util.PropertyList;

import org.apache.log4j.Logger;

public class AccountService {
	
    private static transient Logger LOG = Logger.getLogger(AccountService.class);
    
    /**
     * Static and mutable: each construction overwrites it from the app properties under the key
     * below, keeping the previous value if reading fails.
     */
    public static String DEFAULT_ACCOUNT_URL_STRING = "http://www.accounts.example/application/services/account/";
    public static final String DEFAULT_ACCOUNT_URL_STRING_KEY = "com.caltavel.aacountservice.url";
    
	/**
	 * Values the model's getAccountStatus returns; each is* method below compares against one of
	 * them.
	 */
	public static final int NO_STATUS = -1;
	public static final int INVALID = 0;
	public static final int NEW = 1;
	public static final int VERIFIED = 2;
	public static final int TRIAL = 3;
	public static final int MEMBER = 4;
	public static final int GUEST = 5;
	public static final int LAPSED = 6;

	private AccountServiceModel model;

	public AccountService() {
        this(new DefaultAcctServiceModel(null));
	}
	
	public AccountService(AccountServiceModel model) {
		this.model = model;
		try {
			DEFAULT_ACCOUNT_URL_STRING = (PropertyList.forApp().get(DEFAULT_ACCOUNT_URL_STRING_KEY, "http://www.accounts.example/application/services/account/"));
		} catch (Exception e) {};
	}
	
	public AccountService(User accountOwner) {
        this(new DefaultAcctServiceModel(accountOwner.getID()));
	}

	public AccountService(String accountid) {	
        this(new DefaultAcctServiceModel(accountid));
	}
	
	/**
	 * Returns whatever Exception the model reports rather than throwing it.
	 */
	public Exception loadAccountInformation() {
		return getModel().loadAccountInformation();
	}

	public Exception loadAccountInformation(String url) {
		return getModel().loadAccountInformation(url);
	}

	public AccountServiceModel getModel() { return model; }
	
	public void setAccountId(String accountid) {
		getModel().setAccountId(accountid);
	}
	
	public int getStatus() {
		return getModel().getAccountStatus();
	}
	
	public String getStatusDescription() {
		return getModel().getAccountStatusDescription();
	}

	public long getSubscriptionExpirationDate() {
		return getModel().getAccountSubscriptionExpirationDate();
	}

	public boolean hasSubscriptionExpired() {
		// Expired only when negative: 0 days left gives false, -1 gives true.
		return getNumberOfDaysLeftBeforeSubscriptionExpires() < 0; 
	}

	public int getNumberOfDaysLeftBeforeSubscriptionExpires() {
		return getModel().getNumberOfDaysLeftBeforeAccountSubscriptionExpires();
	}

	public String getAccountName() {
		return getModel().getAccountName();
	}

	public String getAccountEmail() {
		return getModel().getAccountEmail();
	}

	public String getAccountID() {
		return getModel().getAccountID();
	}

	
	public boolean isInGoodStanding() {
		// NEW, VERIFIED, GUEST, LAPSED, INVALID and NO_STATUS all give false.
		return isTrial()||isMember();
	}
	
	public boolean hasNoStatus() {
		return getStatus() == NO_STATUS; 
	}
	
	public boolean isLapsed() {
		return getStatus() == LAPSED; 
	}
	
	public boolean isVerified() {
		return getStatus() == VERIFIED; 
	}
	
	public boolean isInvalid() {
		return getStatus() == INVALID;
	}
	
	public boolean isNew() {
		return getStatus() == NEW; 
	}
	
	public boolean isTrial() {
		return getStatus()==TRIAL; 
	}
	
	public boolean isMember() {
		return getStatus()==MEMBER; 
	}

	public boolean isGuest() {
		return getStatus()==GUEST; 
	}

	
	public void accountLoadRequestStarted() {
	}
}
