/*
 * Adds no members, so all of its behavior comes from EntryActivity.
 */
package com.dranorix.finance.app.wxapi;

public class WXPayEntryActivity extends EntryActivity {
}
