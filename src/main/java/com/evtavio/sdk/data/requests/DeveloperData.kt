/*
 * Developer-supplied data: a required custom user plus a list of attribute strings.
 */
package com.evtavio.sdk.data.requests

data class DeveloperData(val customUser: CustomUser, val attributes: List<String>)
