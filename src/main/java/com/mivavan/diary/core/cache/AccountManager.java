/*
 * Keeps an in-memory list of accounts, loaded once from the database when the shared instance is
 * built, and adds new accounts to both the list and the database. Lookups and the duplicate check
 * both match on the account server id, so addItem silently skips an account whose server id is
 * already listed, and getAccountInfo returns null when nothing matches or the list is empty.
 */
package com.mivavan.diary.core.cache;

import android.content.Context;

import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.AccountItem;

import java.util.ArrayList;

public class AccountManager {
	private static AccountManager instance;
	private final ArrayList<AccountItem> mListAccount;
	private final DbHelper mDb;	
	private Context context;
	public AccountManager(Context context){
		this.context = context;
		mListAccount = new ArrayList<AccountItem>();		
		ArrayList<AccountItem> itemslist = DbHelper.getInstance(context).getListAccountInfo();
		mListAccount.addAll(itemslist);
		mDb = DbHelper.getInstance(context);
	}
	
	private boolean checkAccountInfoExits(AccountItem accountItem) {
		synchronized (mListAccount) {
			for (AccountItem a : mListAccount) {
				if(a.getAccount_server_id().equals(accountItem.getAccount_server_id()))return true;
			}
		}
		return false;
	}
	
	/**
	 * Lazily creates the instance with the first caller's context; contexts passed on later calls
	 * are ignored.
	 */
	public static AccountManager get(Context context) {
		if (instance == null) {
			instance = new AccountManager(context);
		}
		return instance;
	}
	
	/**
	 * The list is updated before the database row is inserted, and nothing is written when the
	 * server id already exists.
	 */
	public void addItem(AccountItem account){
		if(!checkAccountInfoExits(account)){
			getListAccount().add(account);
			mDb.insertAccountItem(account);
		}
	}
	public AccountItem getAccountInfo(String account_id) {
		synchronized (mListAccount) {
			if(mListAccount.isEmpty()) return null;
			for(AccountItem account : mListAccount){
				if(account.getAccount_server_id().equals(account_id)) return account;
			}
			return null;
		}
	}
	
	public ArrayList<AccountItem> getListAccount() {
		return mListAccount;
	}

}
