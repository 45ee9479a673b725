/*
 * Maps the Configuration of a session response into the SessionConfiguration model.
 */
package com.evtavio.sdk.managers

import com.evtavio.sdk.data.models.SessionConfiguration
import com.evtavio.sdk.data.responses.Configuration

internal interface ISessionConfigurationBuilder {
    fun createSessionConfiguration(configuration: Configuration): SessionConfiguration
}
