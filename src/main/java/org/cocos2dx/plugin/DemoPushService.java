/*
 * Subclasses the push SDK's PushService without adding members, so all behavior is inherited.
 */
package org.cocos2dx.plugin;

import com.igexin.sdk.PushService;

public class DemoPushService extends PushService {}
