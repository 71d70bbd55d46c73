/*
 * Holds the driver app's whole screen state in one StateFlow and runs every server call behind it.
 * On start it restores the language, the public config and a saved token, and falls back to a
 * cached offline snapshot when the server cannot confirm the session. Signing in starts a full
 * refresh, a push-token sync, an event stream and a one-minute poll. fetchAll gathers offers,
 * requests, notices, profile and cities, notifies about newly offered jobs and writes the result
 * back to the snapshot. User commands go through runCommand, which allows one at a time through
 * the busy flag; the loop jobs, the first-load flag and the seen offer ids are reset on each
 * sign-in and logout.
 */
package com.jalvirio.driver.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.CachedTripDetail
import com.jalvirio.driver.core.ClockSync
import com.jalvirio.driver.core.Formatters
import com.jalvirio.driver.core.OfflineSnapshot
import com.jalvirio.driver.core.OfflineSnapshotStore
import com.jalvirio.driver.core.SecureTokenStore
import com.jalvirio.driver.data.Actor
import com.jalvirio.driver.data.ApiException
import com.jalvirio.driver.data.FreightApi
import com.jalvirio.driver.data.LoadDocument
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Profile
import com.jalvirio.driver.platform.FcmRegistrar
import com.jalvirio.driver.platform.NativeActions
import com.jalvirio.driver.platform.NavigationUrls
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * AndroidViewModel supplies the Application that the stores, the API client, the notifications and
 * the document opener all need.
 */
class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SecureTokenStore(application)
    private val offlineStore = OfflineSnapshotStore(application)
    /**
     * Internal rather than private, so module code outside this class can use the client and
     * update the state.
     */
    internal val api = FreightApi(application)
    internal val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    private var sseJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Stays false until the first successful offers fetch of a session. While it is false, offers
     * are recorded but never notified.
     */
    private var initialLoadCompleted = false
    /**
     * Offer ids seen in the last fetch or cached snapshot. An offer is notified only if it is
     * offered and absent here: known {a,b} with fetched offered {b,c} notifies c, and known then
     * becomes {b,c}.
     */
    private var knownOfferedIds = emptySet<String>()

    /**
     * Language and config are set before the token check, so the signed-out screen has them even
     * when the token path fails.
     */
    init {
        viewModelScope.launch {
            val savedLanguage = store.loadLanguage()
            _state.update { it.copy(language = savedLanguage) }
            // A failed config fetch leaves publicConfig null instead of blocking boot.
            val config = runCatching { api.getPublicConfig() }.getOrNull()
            _state.update { it.copy(publicConfig = config) }
            val savedToken = store.loadToken()
            if (!savedToken.isNullOrBlank()) {
                val cached = offlineStore.load()
                // The cached lists go into state before getMe is awaited, so last known data is
                // already in place when the session is decided.
                if (cached != null) applyOfflineSnapshot(cached, savedToken)
                val meResult = runCatching { api.getMe(savedToken) }
                val me = meResult.getOrNull()
                // Only a confirmed driver account boots online with a live actor.
                if (me != null && me.role == "driver") {
                    _state.update { it.copy(booted = true, token = savedToken, actor = me) }
                    startSignedInLoops(savedToken)
                    return@launch
                }
                val error = meResult.exceptionOrNull()
                // A rejected token drops the stored session; otherwise the cached snapshot keeps the driver signed in.
                val unauthorized = error is ApiException && (error.status == 401 || error.status == 403)
                if (unauthorized) {
                    store.clearToken()
                    offlineStore.clear()
                    // The snapshot applied above goes too, so the app boots signed out.
                    _state.update { DriverUiState(language = it.language, publicConfig = it.publicConfig) }
                } else if (cached != null) {
                    // Network or server failures with a cache boot into offline mode. The actor is
                    // rebuilt from the cached profile name, and the loops still start, so a later
                    // successful fetchAll clears offlineMode.
                    _state.update {
                        it.copy(
                            booted = true,
                            token = savedToken,
                            actor = Actor(name = cached.profile?.fullName.orEmpty(), role = "driver"),
                            offlineMode = true,
                        )
                    }
                    startSignedInLoops(savedToken)
                    return@launch
                }
            }
            // Reached with no saved token, after a rejected token, or with no cache to fall back
            // on, so the app boots signed out.
            _state.update { it.copy(booted = true) }
        }
    }

    /**
     * Every cached trip detail is rebuilt with false as its last TripDetailState argument. The
     * profile keeps its current value when the snapshot has none.
     */
    private fun applyOfflineSnapshot(snapshot: OfflineSnapshot, token: String) {
        // Cached open offers count as already seen, so they raise no new notification.
        knownOfferedIds = snapshot.offers.filter { it.status == "offered" }.map { it.id }.toSet()
        _state.update {
            it.copy(
                token = token,
                profile = snapshot.profile ?: it.profile,
                available = snapshot.available,
                offers = snapshot.offers,
                requests = snapshot.requests,
                notices = snapshot.notices,
                cities = snapshot.cities,
                lastSyncedMs = snapshot.savedAtMs,
                tripDetails = snapshot.tripDetails.mapValues { (_, cached) ->
                    TripDetailState(
                        cached.milestones,
                        cached.documents,
                        cached.payment,
                        false,
                    )
                },
            )
        }
    }

    /**
     * The snapshot is built synchronously from the state at call time and then saved in a
     * coroutine. savedAtMs is the last sync time, not the time of saving.
     */
    private fun persistOfflineSnapshot() {
        val current = _state.value
        val snapshot = OfflineSnapshot(
            savedAtMs = current.lastSyncedMs,
            available = current.available,
            offers = current.offers,
            requests = current.requests,
            notices = current.notices,
            profile = current.profile,
            cities = current.cities,
            tripDetails = current.tripDetails.mapValues { (_, detail) ->
                CachedTripDetail(detail.milestones, detail.documents, detail.payment)
            },
        )
        viewModelScope.launch { offlineStore.save(snapshot) }
    }

    /**
     * An invite link signs the session out of state and stops the loops without clearing the
     * stored token, so requestOtp and verifyOtp then take the invitation path. With both an invite
     * and an offer id, the token is nulled first and refreshAll returns without fetching.
     */
    fun handleDeepLink(invite: String?, offerId: String?) {
        if (!invite.isNullOrBlank()) {
            _state.update {
                it.copy(
                    token = null,
                    actor = null,
                    invitationToken = invite,
                    error = "",
                )
            }
            stopSignedInLoops()
        }
        if (!offerId.isNullOrBlank()) {
            _state.update { it.copy(targetOfferId = offerId, tab = DriverTab.OFFERS) }
            refreshAll()
        }
    }

    fun clearTargetOffer() {
        if (_state.value.targetOfferId.isNotEmpty()) {
            _state.update { it.copy(targetOfferId = "") }
        }
    }

    fun selectTab(tab: DriverTab) {
        _state.update { it.copy(tab = tab, error = "", message = "") }
    }

    /**
     * State changes at once, and the stored language is written later in a coroutine.
     */
    fun changeLanguage(lang: AppLanguage) {
        _state.update { it.copy(language = lang) }
        viewModelScope.launch { store.saveLanguage(lang) }
    }

    fun clearMessages() {
        _state.update { it.copy(error = "", message = "") }
    }

    /**
     * Digits are converted with latinDigits before trimming. A pending invitation sends the code
     * through the invitation endpoint, otherwise through the login endpoint; the pair holds the
     * challenge id and a development code that may be null.
     */
    suspend fun requestOtp(mobile: String): Result<Pair<String, String?>> = runCatching {
        val cleanMobile = Formatters.latinDigits(mobile).trim()
        val response = _state.value.invitationToken.takeIf { it.isNotBlank() }
            ?.let { invitation -> api.requestInvitationCode(invitation, cleanMobile) }
            ?: api.requestLoginCode(cleanMobile)
        response.challengeId to response.developmentCode
    }

    suspend fun verifyOtp(challengeId: String, code: String): Result<Unit> = runCatching {
        val cleanCode = Formatters.latinDigits(code).trim()
        // Read once up front, so the endpoint and the tab chosen below agree even though the
        // state's invitationToken is cleared in between.
        val invitationToken = _state.value.invitationToken
        val response = invitationToken.takeIf { it.isNotBlank() }
            ?.let { api.verifyInvitationCode(challengeId, cleanCode) }
            ?: api.verifyLoginCode(challengeId, cleanCode)
        // The role is checked before the token is saved. A non-driver token is logged out on the
        // server, ignoring failure, is never stored, and the thrown 403 comes back as a failed
        // Result.
        val actor = api.getMe(response.token)
        if (actor.role != "driver") {
            runCatching { api.logout(response.token) }
            throw ApiException(
                403,
                "برای این حساب از پنل شرکت استفاده کنید.",
            )
        }
        store.saveToken(response.token)
        // With these reset, the first fetch of the new session is a silent baseline.
        initialLoadCompleted = false
        knownOfferedIds = emptySet()
        _state.update {
            it.copy(
                token = response.token,
                actor = actor,
                invitationToken = "",
                tab = if (invitationToken.isBlank()) DriverTab.OFFERS else DriverTab.PROFILE,
                offlineMode = false,
                error = "",
                message = "",
            )
        }
        startSignedInLoops(response.token)
    }

    /**
     * Without a token this does nothing. Loops and fields reset at once, while the server calls
     * are best effort: the inner runCatching lets logout run even if unregistering the device
     * fails, and the outer one swallows a logout failure. The local token and snapshot are cleared
     * either way.
     */
    fun logout() {
        val token = _state.value.token ?: return
        stopSignedInLoops()
        initialLoadCompleted = false
        knownOfferedIds = emptySet()
        viewModelScope.launch {
            runCatching {
                val installationId = store.installationId()
                runCatching { api.unregisterDeviceToken(token, installationId) }
                api.logout(token)
            }
            store.clearToken()
            offlineStore.clear()
            _state.update {
                DriverUiState(booted = true, language = it.language, publicConfig = it.publicConfig)
            }
        }
    }

    /**
     * Earlier loops are stopped first, so a repeated sign-in never leaves two streams or two polls
     * running.
     */
    private fun startSignedInLoops(token: String) {
        stopSignedInLoops()
        refreshAll()
        // This sync is not kept in a Job, so stopSignedInLoops does not cancel it.
        viewModelScope.launch { FcmRegistrar.syncCurrentToken(getApplication(), api, store, token) }
        sseJob = viewModelScope.launch {
            api.streamEvents(token).collect(SignedInEventCollector(this@DriverViewModel))
        }
        pollJob = viewModelScope.launch {
            // Runs until cancelled. The immediate refreshAll above is the first load, so the first
            // poll comes a minute later.
            while (true) {
                delay(60_000)
                refreshAll(false)
            }
        }
    }

    private fun stopSignedInLoops() {
        sseJob?.cancel()
        pollJob?.cancel()
        sseJob = null
        pollJob = null
    }

    /**
     * Only userInitiated refreshes show refreshing; polls and events stay silent. refreshAllBody
     * runs fetchAll and turns its failure into a message, offline mode or a sign-out.
     */
    fun refreshAll(userInitiated: Boolean = false) {
        // Without a token nothing is fetched.
        val token = _state.value.token ?: return
        viewModelScope.launch { refreshAllBody(userInitiated, token) }
    }

    /**
     * Calls run one after another, and any failure aborts the whole refresh, leaving the previous
     * lists in place; the availability, requests, notices and cities fetches fall back on their own.
     */
    internal suspend fun fetchAll(token: String) {
        // If fetchOffers throws, nothing has been touched yet, so the known ids and the first-load
        // flag keep their old values.
        val offers = fetchOffers(token)
        // The first successful load is a baseline, so reopening the app does not
        // replay every existing job in the inbox.
        if (initialLoadCompleted) {
            offers
                .filter { it.status == "offered" && it.id !in knownOfferedIds }
                .forEach { NativeActions.notifyJobAvailable(getApplication(), it) }
        }
        // Lookups are launched in their own coroutines and do not delay the remaining fetches.
        resolveMissingOfferCityPoints(token, offers)
        // Ids of every status become known, not just offered ones, so an offer still listed under
        // another status is not notified if it turns offered again.
        knownOfferedIds = offers.map { it.id }.toSet()
        initialLoadCompleted = true
        val available = refreshAvailability(token)
        val requests = fetchAssignmentRequests(token)
        // Newest notices come first; a timestamp that cannot be parsed counts as 0 and sorts last.
        val notices = fetchNotices(token).sortedByDescending { ClockSync.parseTimestampMillis(it.createdAt) ?: 0L }
        val profile = api.getProfile(token)
        val cities = loadCities(token)
        // All lists are replaced in one update, which also ends the refreshing indicator and
        // offline mode.
        _state.update { current ->
            current.copy(
                offers = offers,
                requests = requests,
                notices = notices,
                available = available,
                profile = profile,
                cities = cities,
                refreshing = false,
                error = "",
                lastSyncedMs = System.currentTimeMillis(),
                offlineMode = false,
            )
        }
        // Saved after the update, so the snapshot holds the new lists and the new sync time.
        persistOfflineSnapshot()
        // Assigned loads get their trip details (milestones, documents, payment).
        offers.filter { it.status == "company_approved" }.forEach { loadTripDetails(it.loadId) }
    }

    /**
     * Collects origin and destination of ongoing offers that have no point, a non-blank city after
     * trimming, and no entry under country:city in either the resolved points or the known city
     * centers. Two offers ending in the same country and city give a single pair after distinct.
     */
    private fun resolveMissingOfferCityPoints(token: String, offers: List<Offer>) {
        val current = _state.value.resolvedCityPoints
        val missing = offers
            .filter { it.isOngoing() }
            .flatMap { listOf(it.details.origin, it.details.destination) }
            .mapNotNull { endpoint ->
                val city = endpoint.city.trim()
                val key = "${endpoint.country}:$city"
                if (
                    endpoint.point == null &&
                    city.isNotBlank() &&
                    !current.containsKey(key) &&
                    !NavigationUrls.knownCityCenters.containsKey(key)
                ) endpoint.country to city else null
            }
            .distinct()
        // Each unknown city center is looked up on its own.
        missing.forEach { (country, city) ->
            viewModelScope.launch {
                // A failed lookup stores nothing, so the city stays missing and is requested again
                // on the next refresh.
                // Must use the same key format built above, or the city is looked up again
                // each refresh.
                resolveCityPoint(country, city, token)
            }
        }
    }

    /**
     * A failed fetch is dropped silently and any earlier detail stays. A success replaces the
     * entry for that load and saves the snapshot again.
     */
    fun loadTripDetails(loadId: String) {
        val token = _state.value.token ?: return
        viewModelScope.launch {
            runCatching {
                loadTripDetailState(token, loadId)
            }.onSuccess { detail ->
                _state.update { it.copy(tripDetails = it.tripDetails + (loadId to detail)) }
                persistOfflineSnapshot()
            }
        }
    }

    fun toggleAvailability() {
        val token = _state.value.token ?: return
        // The new value is taken from state before the command runs, and state changes only after
        // the server accepts it.
        val next = !_state.value.available
        runCommand {
            api.setAvailability(token, next)
            _state.update { it.copy(available = next) }
            persistOfflineSnapshot()
        }
    }

    fun actOnOffer(offerId: String, action: String) {
        val token = _state.value.token ?: return
        runCommand {
            api.actOnOffer(token, offerId, action)
            // The refresh is launched, not awaited, so busy clears before the new lists arrive.
            refreshAll()
        }
    }

    fun submitAssignmentRequest(offerId: String, kind: String, reason: String) {
        val token = _state.value.token ?: return
        runCommand {
            api.createAssignmentRequest(token, offerId, kind, reason)
            _state.update { it.copy(tab = DriverTab.REQUESTS, message = "درخواست ثبت شد.") }
            refreshAll()
        }
    }

    fun withdrawAssignmentRequest(requestId: String) {
        val token = _state.value.token ?: return
        runCommand {
            api.withdrawAssignmentRequest(token, requestId)
            _state.update { it.copy(message = "انصراف از درخواست ثبت شد.") }
            refreshAll()
        }
    }

    fun recordMilestone(offerId: String, loadId: String, stage: String, note: String) {
        val token = _state.value.token ?: return
        runCommand {
            api.recordMilestone(token, offerId, stage, note)
            _state.update { it.copy(message = "مرحله\u0654 سفر ثبت شد.") }
            // Only this load's trip details are reloaded, not the full lists.
            loadTripDetails(loadId)
        }
    }

    fun uploadDocument(loadId: String, kind: String, note: String, uri: Uri) {
        val token = _state.value.token ?: return
        runCommand {
            // Compression runs inside the command, so a failure here becomes an error message just
            // like a failed upload.
            val contentBase64 = NativeActions.compressUriToBase64(getApplication(), uri)
            api.uploadDocument(token, loadId, kind, note, contentBase64)
            _state.update { it.copy(message = "مدرک با موفقیت ثبت شد.") }
            loadTripDetails(loadId)
        }
    }

    fun openDocument(doc: LoadDocument) {
        val token = _state.value.token ?: return
        runCommand {
            val (mime, bytes) = api.downloadDocumentBytes(token, doc.id)
            NativeActions.openDownloadedDocument(getApplication(), doc.id, mime, bytes)
        }
    }

    fun saveProfile(profile: Profile) {
        val token = _state.value.token ?: return
        runCommand {
            api.saveProfile(token, profile)
            _state.update { it.copy(profile = profile, message = "اطلاعات برای بررسی شرکت ثبت شد.") }
            refreshAll()
        }
    }

    /**
     * A call made while another command is busy is dropped, so a repeated tap sends no second
     * request.
     */
    private fun runCommand(block: suspend () -> Unit) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = "", message = "") }
            try {
                block()
            } catch (error: ApiException) {
                // A 401 signs the driver out. Other API errors, including 403, show the server's
                // message.
                if (error.status == 401) {
                    logout()
                } else {
                    _state.update { current ->
                        current.copy(error = error.message)
                    }
                }
            } catch (error: Exception) {
                // Errors without a message fall back to a fixed text.
                _state.update { current ->
                    current.copy(error = error.message ?: "عملیات انجام نشد.")
                }
            } finally {
                // Every exit path clears the busy state.
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Stops the stream and the poll; viewModelScope then cancels any other coroutines still
     * running.
     */
    override fun onCleared() {
        stopSignedInLoops()
        super.onCleared()
    }
}
