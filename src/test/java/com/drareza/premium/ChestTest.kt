/*
 * Tests the chest sheet, where a rider's bike papers and maintenance are entered in two steps. It
 * is exercised through MainActivity's UI, through ChestPresenter with a proxy view, and through
 * ApiChestRepository with a failing API. Each Next click saves to the server, whose stored user
 * keeps the values in its first userbikes entry. The maintenance step derives next-service values
 * from what is typed. ShadowChangeOnlySpinner is installed only on the tests that drive the real
 * sheet, because its brand spinners rely on being told only of changes.
 */
package com.drareza.premium

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.Switch
import android.view.View
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.R
import com.drareza.TestHost
import com.drareza.contract.ChestContract
import com.drareza.model.entity.BikeBrand
import com.drareza.model.entity.BikeModel
import com.drareza.model.entity.ChestInformation
import com.drareza.model.entity.ChestMaintenance
import com.drareza.model.entity.User
import com.drareza.model.interactor.ChestInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.model.repository.api.ApiChestRepository
import com.drareza.presenter.ChestPresenter
import com.drareza.service.Injection
import com.drareza.util.Dater
import com.drareza.view.activity.MainActivity
import com.drareza.view.fragment.ChestSheetFragment
import com.drareza.view.fragment.MenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAbsSpinner
import android.widget.Spinner
import java.lang.reflect.Proxy
import java.util.Calendar
import java.util.Date

/**
 * Robolectric's spinner tells its listener of every setSelection, even of the item already selected;
 * Android tells only of a change. The chest's brand spinners answer their listener with setSelection,
 * so they need Android's behaviour.
 */
@Implements(Spinner::class)
class ShadowChangeOnlySpinner : ShadowAbsSpinner() {
    /**
     * Robolectric injects the real Spinner here, so the shadow can read its current selection.
     */
    @RealObject
    lateinit var spinner: Spinner

    @Implementation
    override fun setSelection(position: Int) {
        // Only a changed position reaches ShadowAbsSpinner, so selecting the current item again
        // notifies no listener.
        if (position != spinner.selectedItemPosition) super.setSelection(position)
    }
}

/** Job 46: bike papers and maintenance in the chest sheet, and the next-service values it derives. */
@RunWith(RobolectricTestRunner::class)
class ChestTest {

    /** The bike a rider gives in the profile, saved as the profile screen saves it; the chest is about it. */
    private fun riderWithBike(): User {
        // The bike is set on a copy of the signed-up user. After saveProfile, the cached user is
        // what gets returned.
        val user = Accounts.signUp().copy()
        user.selectedBike = BikeBrand().apply { name = "Honda"; selectedModel = BikeModel().apply { model = "CB500F" } }
        Accounts.saveProfile(user)
        return UserInteractor.Cache.user!!
    }

    /** Opens the chest from the Menu tab; its first step is shown. */
    private fun openChest(main: MainActivity): ChestSheetFragment {
        val menu = PremiumHelp.tab<MenuFragment>(main, R.id.configuration, "fragment_menu")
        menu.view!!.findViewById<View>(R.id.buttonChest).performClick()
        TestHost.waitUntil { main.supportFragmentManager.fragments.any { it is ChestSheetFragment } }
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<ChestSheetFragment>().single()
        // This wait is not asserted; the revision switch only marks that the first step's layout
        // has been inflated.
        TestHost.waitUntil { sheet.view?.findViewById<Switch>(R.id.switchRevision) != null }
        return sheet
    }

    /** Taps the date field [id] and accepts the date its picker opens on. */
    private fun acceptDefaultDate(sheet: ChestSheetFragment, id: Int) {
        sheet.view!!.findViewById<View>(id).performClick()
        // The picker is an AlertDialog, and its positive button keeps the date it opened on.
        TestHost.latestDialog<android.app.AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog hands the click on through its handler.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(shadows = [ShadowChangeOnlySpinner::class])
    fun everyNextSavesTheChestAndTheMaintenanceStepShowsTheNextService() {
        val user = riderWithBike()
        val main = TestHost.launch(MainActivity::class.java)
        val sheet = openChest(main)
        // The picker opens on today's date, so only the year of each stored date is checked.
        val thisYear = Calendar.getInstance().get(Calendar.YEAR).toString()
        val stored = { Accounts.storedUser(user.email).getJSONArray("userbikes").getJSONObject(0) }

        // Turning on the revision notice and setting its date lets the first Next save
        // notify_technical_revision as true.
        sheet.view!!.findViewById<Switch>(R.id.switchRevision).isChecked = true
        acceptDefaultDate(sheet, R.id.editLastRevisionDate)
        sheet.view!!.findViewById<View>(R.id.buttonNext).performClick()
        assertTrue("papers saved", TestHost.waitUntil { stored().optBoolean("notify_technical_revision") })
        assertTrue("picker opens this year", stored().getString("last_technical_revision_date").startsWith(thisYear))

        // After the first Next the sheet switches to the maintenance step, whose fields appear
        // asynchronously.
        TestHost.waitUntil { sheet.view?.findViewById<EditText>(R.id.editKmCurrent) != null }
        sheet.view!!.findViewById<EditText>(R.id.editKmCurrent).setText("12000")
        // Typing 12000 shows the next revision at 12000 + 6000 = 18000 km.
        assertTrue(sheet.view!!.findViewById<EditText>(R.id.editKmRevision).text.contains("18000"))
        val fields = listOf(R.id.editBrakes, R.id.editKit, R.id.editPlug, R.id.editAntifreeze, R.id.editTireChange, R.id.editTransmision)
        // The six fields get 21000 to 21005 in order, so each stored key can be matched to its
        // field by index.
        fields.forEachIndexed { i, id -> sheet.view!!.findViewById<EditText>(id).setText("${21000 + i}") }
        acceptDefaultDate(sheet, R.id.editBattery)
        sheet.view!!.findViewById<View>(R.id.buttonNext).performClick()
        assertTrue("maintenance saved", TestHost.waitUntil { stored().optInt("km") == 12000 })
        // The keys follow the field order: brakes, kit, plugs, antifreeze, tires, transmission
        // oil.
        val keys = listOf("next_brakes_change", "next_kit_change", "next_plugs_change", "next_anti_freeze_change", "last_tires_change", "last_transmission_oil_change")
        assertEquals((21000..21005).toList(), keys.map { stored().optInt(it) })
        assertTrue(stored().getString("last_batery_change").startsWith(thisYear))
        // The second Next both saves and closes the sheet.
        assertTrue("sheet closed", TestHost.waitUntil { main.supportFragmentManager.fragments.none { it is ChestSheetFragment } })

        // Reopened, the maintenance step shows the six values again.
        val again = openChest(main)
        // Next moves to the maintenance step, whose fields must be refilled from what was saved.
        again.view!!.findViewById<View>(R.id.buttonNext).performClick()
        assertTrue(TestHost.waitUntil { again.view?.findViewById<EditText>(R.id.editBrakes) != null })
        assertEquals((21000..21005).map { "$it" }, fields.map { again.view!!.findViewById<EditText>(it).text.toString() })
    }

    @Test
    @Config(shadows = [ShadowChangeOnlySpinner::class])
    fun bothStepsComeBackAfterTheScreenIsRecreated() {
        riderWithBike()
        // setup() takes the activity through create, start and resume, so it can be recreated the
        // way a configuration change would.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        openChest(controller.get())
        // A rotation or process restore rebuilds the sheet and its step through their no-arg constructors
        controller.recreate()
        val sheet = controller.get().supportFragmentManager.fragments.filterIsInstance<ChestSheetFragment>().single()
        assertTrue(TestHost.waitUntil { sheet.view?.findViewById<Switch>(R.id.switchRevision) != null })
        sheet.view!!.findViewById<View>(R.id.buttonNext).performClick()
        assertTrue(TestHost.waitUntil { sheet.view?.findViewById<EditText>(R.id.editKmCurrent) != null })

        // Recreated during the maintenance step, the sheet comes back showing its first step, with
        // the revision switch.
        controller.recreate()
        val again = controller.get().supportFragmentManager.fragments.filterIsInstance<ChestSheetFragment>().single()
        assertTrue(TestHost.waitUntil { again.view?.findViewById<Switch>(R.id.switchRevision) != null })
    }

    @Test
    fun aRiderWithoutABikeStillSavesTheChest() {
        val user = Accounts.signUp()
        // A JDK dynamic proxy answers every IView call with null and does nothing, so the
        // presenter runs without a screen.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChestContract.IView::class.java)) { _, _, _ -> null } as ChestContract.IView
        // This user has no selectedBike, yet the save must still write a userbikes entry with the
        // licence type.
        val presenter = ChestPresenter(view, ChestInteractor(Injection.injectChestRepository()))
        presenter.init()
        presenter.onLicenseTypeChanged("A2")
        presenter.onNextClick()
        assertTrue(TestHost.waitUntil { Accounts.storedUser(user.email).getJSONArray("userbikes").optJSONObject(0)?.optString("driver_licence_type") == "A2" })
    }

    @Test
    fun nextServiceIsSixThousandKmForKmAndOilTenThousandForTheFilterAndTwoYearsForDates() {
        // No cached user is left for the presenter to read at init.
        UserInteractor.Cache.user = null
        val shown = mutableMapOf<String, List<Any?>>()
        // Records, by method name, the arguments of the latest call to each view method, so the
        // assertions read what was last shown.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChestContract.IView::class.java)) { _, method, args ->
            shown[method.name] = args?.toList().orEmpty(); null
        } as ChestContract.IView
        val presenter = ChestPresenter(view, ChestInteractor(Injection.injectChestRepository()))
        presenter.init()

        presenter.onKmChanged("12000")
        presenter.onOilChange("10000")
        presenter.onFilterChanged("25000")
        // Km and oil add 6000, and the filter adds 10000: 12000 gives 18000, 10000 gives 16000,
        // and 25000 gives 35000.
        assertEquals(listOf(18000), shown["showNextKilometers"])
        assertEquals(listOf(16000), shown["showNextOil"])
        assertEquals(listOf(35000), shown["showNextFilter"])

        // Months are 0-based as in Calendar, so month 4 comes out as 05 and month 11 as 12, each
        // two years later.
        presenter.onLastRevisionDateChanged(2020, 4, 14)
        presenter.onBatteryDateChanged(2021, 0, 31)
        presenter.onRetenDateChanged(2019, 11, 1)
        // The second argument of each date method is the derived next date, formatted so it can be
        // compared as text.
        val next = { name: String -> Dater.format(shown[name]!![1] as Date, "yyyy-MM-dd") }
        assertEquals("2022-05-14", next("showRevisionDate"))
        assertEquals("2023-01-31", next("showBatteryDate"))
        assertEquals("2021-12-01", next("showRetenDate"))

        // Text that is not a number leaves the shown value as it was
        presenter.onKmChanged("12 000")
        // "12 000" does not parse, so no new value is sent and the last recorded one stays.
        assertEquals(listOf(18000), shown["showNextKilometers"])
    }

    // A save answered with an error and an empty body (a gateway's, a dropped reply's) is reported.
    @Test
    fun saveFailingWithAnEmptyBodyIsReported() {
        var failed: Pair<Int, String>? = null
        // The API answers with 504 and an empty body; the failure callback receives a code and a
        // message.
        ApiChestRepository(TestHost.failingApi(504, "")).saveChest(User(), ChestInformation(), ChestMaintenance(), {}, { c, m -> failed = c to m })
        // With an empty body, the failure is reported as ERROR_UNKNOWN with an empty message, not
        // the HTTP code.
        assertEquals(Constant.ERROR_UNKNOWN to "", failed)
    }
}
