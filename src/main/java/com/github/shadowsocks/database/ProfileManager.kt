/*
 * Reads and clears stored profiles through PrivateDatabase.profileDao, so PrivateDatabase.init
 * must have run first.
 */
package com.github.shadowsocks.database

object ProfileManager {
    fun getProfile(id: Long): Profile? = PrivateDatabase.profileDao.get(id)
    fun getProfileByHost(host: String): Profile? = PrivateDatabase.profileDao.getByHost(host)
    fun getActiveProfiles(): List<Profile>? = PrivateDatabase.profileDao.list()
    fun clear() = PrivateDatabase.profileDao.deleteAll()
}
