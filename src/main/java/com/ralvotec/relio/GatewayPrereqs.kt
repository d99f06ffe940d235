/*
 * Declares a member-less singleton object that holds no state or behaviour.
 */
package com.ralvotec.relio

object GatewayPrereqs {
}
