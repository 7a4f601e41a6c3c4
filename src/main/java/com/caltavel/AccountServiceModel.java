/*
 * Contract behind AccountService: set an account id, load information, optionally from a URL, with
 * failures returned as an Exception, then read status, expiry and identity.
 */
package com.caltavel;

import com.caltavel.event.AccountServiceModelListener;

interface AccountServiceModel {
	void setAccountId(String accountid);
	int getAccountStatus();
	String getAccountStatusDescription();
	long getAccountSubscriptionExpirationDate();
	int getNumberOfDaysLeftBeforeAccountSubscriptionExpires();
	String getAccountID();
	String getAccountName();
	String getAccountEmail();
	Exception loadAccountInformation();
	Exception loadAccountInformation(String url);
	void setAccountServiceModelListener(AccountServiceModelListener listener);
}
