/*
 * Wraps exactly one non-null Session, so the session sits one level down.
 */
package com.evtavio.sdk.data.responses

data class SessionResponse(val session: Session)
