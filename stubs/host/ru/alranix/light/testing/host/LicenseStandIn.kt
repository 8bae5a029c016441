// Stand-in for the maker's licence service (/api/v1/devices/*, device release and recovery): it always
// refuses, as a server that holds no active licence for the account: 403 {"detail":"license_not_active"}.
package ru.alranix.light.testing.host

import ru.alranix.light.testing.host.StandInServer.refuse

object LicenseStandIn {
    fun install() {
        for (path in listOf("devices/[^/]+", "account/device-release/(?:request|confirm)", "account/device-recovery/(?:request|confirm)")) {
            StandInServer.route("POST", "/api/v1/$path") { call, _ ->
                if (AuthStandIn.userFor(call) == null) refuse(401, "invalid_access_token") else refuse(403, "license_not_active")
            }
        }
    }
}
