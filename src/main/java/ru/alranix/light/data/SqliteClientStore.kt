/*
 * Builds SqlClientStore on an AndroidStorePlatform made from helper and writeAccess, which
 * defaults to Allowed.
 */
package ru.alranix.light.data

import ru.alranix.light.db.LightDatabase
import ru.alranix.light.security.LocalWriteAccess

class SqliteClientStore(
    val helper: LightDatabase,
    writeAccess: () -> LocalWriteAccess = { LocalWriteAccess.Allowed }
) : SqlClientStore(AndroidStorePlatform(helper, writeAccess))
