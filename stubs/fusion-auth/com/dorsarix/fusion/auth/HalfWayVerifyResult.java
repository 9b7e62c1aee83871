/*
 * Stand-in for the one-tap login SDK's half-way verify result (com.dorsarix.fusion.auth, not
 * served by any registry). The app only names the type in onHalfWayVerifySuccess, and the
 * stand-in SDK never runs a half-way scene, so it has no members.
 */
package com.dorsarix.fusion.auth;

public class HalfWayVerifyResult {
}
