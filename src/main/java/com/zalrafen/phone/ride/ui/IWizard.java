/*
 * Contract that pages use to move through their wizard and to share string values with other
 * pages; BaseWizard implements it and is each page's wizard reference.
 */
package com.zalrafen.phone.ride.ui;

import java.util.List;

public interface IWizard {
	int findPageIndex(Class<? extends BaseWizardPage> pageType);
	void finish();
	int getPageIndex(Class<? extends BaseWizardPage> pageClass);
	List<BaseWizardPage> getPagesList();
	String getValue(String key);
	void moveToNext();
	void moveToPage(int index);
	void moveToPrevious();
	void setKeyValue(String key, String value);
	void moveToPage(Class<? extends BaseWizardPage> nextPageType);
}
