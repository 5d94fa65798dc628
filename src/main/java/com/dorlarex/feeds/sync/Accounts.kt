package com.dorlarex.feeds.sync

import android.content.Context
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.core.sync.SyncClient
import com.dorlarex.feeds.data.AccountStore
import com.dorlarex.feeds.data.Store
import com.dorlarex.feeds.sync.accounts.AccountSync
import com.dorlarex.feeds.sync.accounts.AndroidHttp
import com.dorlarex.feeds.sync.accounts.Service

/**
 * The outside services a user can sign in to ([Service]), and the syncing of
 * their accounts into the local store.
 */
object Accounts {

    /** Every known service, in the order they are tried. */
    val ALL = listOf(Service.Feedbin, Service.GoogleReader, Service.Miniflux, Service.NewsBlur)

    /** Run after account settings are saved; by default it starts a refresh. */
    internal var afterSave: (Context) -> Unit = { RefreshState.now(it, false) }

    /**
     * Sync every signed-in account, each into its own place. One failing does not
     * stop the others. Nothing runs if the refresh lock cannot be taken.
     */
    fun syncAll(ctx: Context, store: Store, progress: (Progress) -> Unit = {}) {
        val live = ALL.filter { it.isSignedIn(ctx) }
        // With no signed-in service the lock is never taken.
        if (live.isEmpty()) return
        // The nano time keeps the holder name distinct per call, so the release matches this take.
        val holder = "accounts-${System.nanoTime()}"
        // If another holder has the refresh lock, nothing is synced; the finally below releases
        // only this call's holder.
        if (!store.takeRefresh(holder, System.currentTimeMillis())) return
        try {
            // Read once and shared by every account in this run.
            val muted = Settings.muted(ctx)
            val accounts = AccountStore(store.db)
            for (service in live) {
                // Each service starts its progress again at 0 of 0.
                progress(Progress(0, 0, "accounts"))
                try {
                    fun opt(k: String) = service.value(ctx, k)
                    val id = accounts.ensureAccount(
                        service.kind, service.title, service.server(::opt),
                        opt("user"), System.currentTimeMillis())
                    // The client starts from the stored session.
                    val client = service.client(AndroidHttp, ::opt, service.session(ctx))
                    AccountSync(store, accounts, client, mutedWords = muted).run(id)
                    // Keep the session the client ended with.
                    if (client.session != service.session(ctx)) service.setSession(ctx, client.session)
                } catch (e: Exception) {
                    // Record the failure against the account, if it exists.
                    accounts.account(service.kind)?.let { account ->
                        accounts.setMeta(AccountStore.errorKey(account.id),
                            (e.message ?: e.javaClass.simpleName).take(200))
                    }
                }
            }
        } finally { store.releaseRefresh(holder) }
    }

    /**
     * Sync each account id with its client in turn and return the results.
     * A failure in one is thrown to the caller.
     */
    internal fun syncEach(store: Store, jobs: List<Pair<Long, SyncClient>>,
        clock: () -> Long = { System.currentTimeMillis() }): List<AccountSync.Result?> {
        val accounts = AccountStore(store.db)
        // map stops at the first throw, so later jobs never run; no refresh lock is taken here.
        return jobs.map { (id, client) ->
            AccountSync(store, accounts, client, clock).run(id)
        }
    }

    /** The account's last sync error, or `null`. */
    fun error(store: Store, kind: String): String? {
        val accounts = AccountStore(store.db)
        // Null when there is no account of this kind.
        return accounts.account(kind)?.let { accounts.meta(AccountStore.errorKey(it.id)) }
    }
}
