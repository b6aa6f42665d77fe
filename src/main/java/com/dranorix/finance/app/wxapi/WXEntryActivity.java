/*
 * Inherits everything from EntryActivity and declares no members of its own.
 */
package com.dranorix.finance.app.wxapi;

public class WXEntryActivity extends EntryActivity {
}
