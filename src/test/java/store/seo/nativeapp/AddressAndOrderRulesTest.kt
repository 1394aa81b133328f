/*
 * Checks the address, order draft, quote and status label rules by calling them directly, plus one
 * Compose run of CustomerAddressBook. address() builds rows that are run through upsertAddress,
 * removeAddress and defaultAddress. defaults() then reads each row's isDefault flag back in array
 * order. Each test builds its own input, so the tests share no state and need no call order.
 */
package store.seo.nativeapp

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under addresses, order drafts, quotes and order status labels. */
@RunWith(RobolectricTestRunner::class)
class AddressAndOrderRulesTest {
    /**
     * Builds one row that passes upsertAddress's checks; tests change a single field (phone,
     * address) from this base so that each assertion hits one rule.
     */
    private fun address(id: String, default: Boolean = false) = JSONObject()
        .put("id", id).put("name", "Mona Adel").put("phone", "01012345678").put("governorate", "القاهرة")
        .put("city", "مدينة نصر").put("address", "Abbas El Akkad").put("isDefault", default)

    /**
     * Lists each row's isDefault flag in array order, so listOf(false, true) means the second row
     * is the default.
     */
    private fun defaults(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it).getBoolean("isDefault") }

    @Test
    fun upsertKeepsOneDefaultAndRefusesAnEleventhOrInvalidRow() {
        // The first row becomes default even though address("a") asks for false; adding "b" with
        // default true then moves the flag, giving [false, true].
        val first = upsertAddress(JSONArray(), address("a"))
        assertEquals(listOf(true), defaults(first))
        val two = upsertAddress(first, address("b", default = true))
        assertEquals(listOf(false, true), defaults(two))
        // Upserting an existing id replaces that row in place: the edited "a" stays at index 0 and
        // the count stays at 2.
        val edited = upsertAddress(two, address("a").put("address", "Makram Ebeid"))
        assertEquals("Makram Ebeid", edited.getJSONObject(0).getString("address"))
        assertEquals(2, edited.length())
        // A seven-digit phone makes the row invalid, and an invalid row throws
        // IllegalArgumentException instead of returning the list unchanged.
        assertThrows(IllegalArgumentException::class.java) { upsertAddress(two, address("c").put("phone", "0101234")) }
        // Ten distinct ids fill the list and the eleventh is refused with the same exception, so
        // the list holds at most ten rows.
        val ten = (1..10).fold(JSONArray()) { rows, i -> upsertAddress(rows, address("r$i")) }
        assertThrows(IllegalArgumentException::class.java) { upsertAddress(ten, address("r11")) }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aDraftSavedOntoAFullListShowsTheRetryMessage() = runApp {
        // Nine rows leave room for one more, so the Add address draft opens on a list that still
        // has space.
        val nine = (1..9).fold(JSONArray()) { rows, i -> upsertAddress(rows, address("r$i")) }
        val profile = mutableStateOf(JSONObject().put("name", "Mona Adel").put("phone", "01012345678").put("delivery_addresses", nine))
        setContent { CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) { CustomerAddressBook(profile.value, true, true) { true } } }
        click("Add address")
        fillAddress("Cairo", "Nasr City", "Abbas El Akkad")
        // The saved list reaches ten rows while the draft is open.
        profile.value = JSONObject(profile.value.toString()).put("delivery_addresses", upsertAddress(nine, address("r10")))
        // Saving now would add an eleventh row, which upsertAddress refuses, so the screen must
        // show the retry message and not fail.
        click("Save address")
        waitForText("Addresses were not saved. Please retry.")
    }

    @Test
    fun removingTheDefaultPromotesTheFirstAndAnUnknownDefaultLeavesNone() {
        // The rows are put straight into the array without upsertAddress, so "a" stays non-default
        // here.
        val rows = JSONArray().put(address("a")).put(address("b", default = true))
        // Removing the default "b" promotes "a", the first remaining row; removing the only row
        // leaves an empty array.
        assertEquals(listOf(true), defaults(removeAddress(rows, "b")))
        assertEquals(0, removeAddress(JSONArray().put(address("a", true)), "a").length())
        // An unknown id clears every flag instead of keeping the old default, while a known id
        // sets only that row.
        assertEquals(listOf(false, false), defaults(defaultAddress(rows, "missing")))
        assertEquals(listOf(true, false), defaults(defaultAddress(rows, "a")))
    }

    @Test
    fun structuredAddressNeedsStreetBuildingFloorAndCity() {
        // These are the five parts a valid structured address needs; each assertFalse below copies
        // this object through toString and spoils one field.
        val full = JSONObject().put("governorate", "القاهرة").put("city", "مدينة نصر").put("street", "Abbas El Akkad").put("building", "7").put("floor", "3")
        assertTrue(structuredAddressValid(full))
        // A floor of only whitespace counts as missing, and a city of "x" is refused.
        assertFalse(structuredAddressValid(JSONObject(full.toString()).put("floor", " ")))
        assertFalse(structuredAddressValid(JSONObject(full.toString()).put("city", "x")))
        // The parts that are present are joined with an Arabic comma and the floor gets its Arabic
        // label; the building is absent here, so it is left out.
        assertEquals("Abbas El Akkad، الدور 3", addressDetails(JSONObject().put("street", "Abbas El Akkad").put("floor", "3")))
    }

    @Test
    fun orderStatusMapsEverySpellingAndShowsUnknownOnesRaw() {
        // The boolean picks the language: true gives English labels and false gives Arabic ones.
        // Several spellings map to one label, and an unknown code is shown raw after "Status: ".
        assertEquals("Pending", orderStatus("new", true))
        assertEquals("Accepted", orderStatus("confirmed", true))
        assertEquals("Cancelled", orderStatus("canceled", true))
        assertEquals("تم التوصيل", orderStatus("done", false))
        assertEquals("Status: lost", orderStatus("lost", true))
    }

    @Test
    fun quoteParseChecksItsSumAndKeepsACampaignSnapshot() {
        // A consistent quote: 100 − 10 − 5 = 85.
        val good = JSONObject().put("subtotal", 100).put("discount", 10).put("campaign_discount", 5).put("total", 85)
        assertEquals(85.0, CartQuote.parse(good).total, 0.0)
        // Without pricing_revision the parsed quote keeps no campaign snapshot.
        assertEquals("", CartQuote.parse(good).snapshot)
        // A total that is 0.02 away from 85 is refused, so a difference that small is not
        // tolerated.
        assertThrows(IllegalArgumentException::class.java) { CartQuote.parse(JSONObject(good.toString()).put("total", 84.98)) }
        // A negative subtotal is refused even though −5 − 0 = −5 adds up.
        assertThrows(IllegalArgumentException::class.java) { CartQuote.parse(JSONObject().put("subtotal", -5).put("discount", 0).put("total", -5)) }
        val campaign = CartQuote.parse(JSONObject(good.toString()).put("pricing_revision", "winter"))
        // With a pricing_revision, the snapshot is the whole quote as JSON with its keys in
        // alphabetical order.
        assertEquals("""{"campaign_discount":5,"discount":10,"pricing_revision":"winter","subtotal":100,"total":85}""", campaign.snapshot)
    }

    @Test
    fun draftIsValidOnlyWithinItsLimitsAndItsJsonJoinsTheAddress() {
        val items = JSONArray().put(JSONObject().put("id", "musk-white").put("qty", 2))
        // This is a valid baseline: an SEO- id, an eleven-digit phone and one item with qty 2; the
        // last two text fields are empty and blank.
        val draft = OrderDraft("SEO-20261216-ABC", "Mona Adel", "01012345678", "Abbas El Akkad", "القاهرة", "مدينة نصر", "", " ", items)
        assertTrue(draft.valid())
        // Each copy breaks one limit: an id without the SEO- form, a short phone, a quantity of
        // 100, or the same product id listed twice.
        assertFalse(draft.copy(id = "ORDER-1").valid())
        assertFalse(draft.copy(phone = "0101").valid())
        assertFalse(draft.copy(items = JSONArray().put(JSONObject().put("id", "a").put("qty", 100))).valid())
        assertFalse(draft.copy(items = JSONArray(items.toString()).put(JSONObject().put("id", "musk-white").put("qty", 1))).valid())
        // json() joins governorate, city and street with the Arabic comma into one address, leaves
        // out the blank discount code and writes the given total unchanged.
        val json = draft.json("user-1", 900.0)
        assertEquals("القاهرة، مدينة نصر، Abbas El Akkad", json.getString("address"))
        assertFalse(json.has("discount_code"))
        assertEquals(900.0, json.getDouble("total"), 0.0)
        // newOrderId gives "SEO-", eight digits, a dash and twelve uppercase hex digits.
        assertTrue(newOrderId().matches(Regex("SEO-\\d{8}-[0-9A-F]{12}")))
    }
}
