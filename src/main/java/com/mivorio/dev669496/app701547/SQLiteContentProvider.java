/*
 * Abstract ContentProvider base that keeps a per-thread transaction-success flag.
 */
package com.mivorio.dev669496.app701547;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider { 
	
	private final ThreadLocal<Boolean> transactionSuccessful = new ThreadLocal<Boolean>();

}
