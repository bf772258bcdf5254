package com.igexin.sdk.message;

/**
 * Stand-in for the GeTui push SDK's command result.
 */
public class GTCmdMessage {
}
