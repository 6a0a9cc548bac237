/*
 * Checks User and InsurancePresenter rules directly, without screens. It covers which purchase
 * types count as premium, which profile fields and how many document images the QR and insurance
 * checks need, and which insurance products the presenter asks its view to pay for. The
 * presenter's view is a dynamic proxy that records the argument of each requestPayment call and
 * returns null for every call.
 */
package com.drareza.premium

import com.drareza.contract.InsuranceContract
import com.drareza.model.entity.ImageArchive
import com.drareza.model.entity.InsuranceProduct
import com.drareza.model.entity.User
import com.drareza.model.entity.UserPurchase
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.InsurancePresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** The rules the premium and insurance jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PremiumRulesTest {

    @Test
    fun onlySilverOrGoldPurchasesMakePremium() {
        val user = User()
        // An insurance purchase alone is not premium. With gold added before silver,
        // getPremiumPurchase returns the gold one (id 2), while getInsurancePurchase still finds
        // id 1.
        user.purchases.add(UserPurchase(id = 1, type = "insurance"))
        assertFalse(user.isPremium())
        assertNull(user.getPremiumPurchase())
        user.purchases.add(UserPurchase(id = 2, type = "gold"))
        user.purchases.add(UserPurchase(id = 3, type = "silver"))
        assertTrue(user.isPremium())
        assertEquals(2, user.getPremiumPurchase()!!.id)
        assertEquals(1, user.getInsurancePurchase()!!.id)
    }

    @Test
    fun qrNeedsTheWholeProfileAndInsuranceAlsoTwoImages() {
        val user = User().apply {
            dateOfBirth = "1990-04-23"; sexGender = "1"; nif = "12345678Z"; country = "España"
            province = "Madrid"; city = "Madrid"; postalCode = "28001"; address = ""
        }
        // The filled profile is enough for QR. Insurance also needs two image archives, so one
        // image is not enough and two are. Clearing postalCode afterwards makes both checks fail.
        assertTrue(user.isReadyForQr())
        assertFalse(user.isReadyForInsurance())
        user.imageArchives.add(ImageArchive("front.jpg"))
        assertFalse(user.isReadyForInsurance())
        user.imageArchives.add(ImageArchive("back.jpg"))
        assertTrue(user.isReadyForInsurance())
        user.postalCode = null
        assertFalse(user.isReadyForQr())
        assertFalse(user.isReadyForInsurance())
    }

    @Test
    fun insuranceIsTwelveMonthsAsStoreId0AndSixMonthsAsStoreId1OnceTheFormIsSaved() {
        UserInteractor.Cache.user = User()
        val requested = mutableListOf<InsuranceProduct>()
        // Builds the view as a Proxy: requestPayment calls are collected in requested, and every
        // other method does nothing and returns null.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InsuranceContract.IView::class.java)) { _, method, args ->
            if (method.name == "requestPayment") requested.add(args[0] as InsuranceProduct); null
        } as InsuranceContract.IView
        val presenter = InsurancePresenter(view, null)

        // A form change with no duration chosen requests nothing. After choosing 12 months and
        // then 6 months, each form change requests one product: ids 0 and 1 at 98.99 and 85.99, in
        // that order.
        presenter.onInsuranceFormChanged()
        assertTrue("nothing chosen, nothing to pay", requested.isEmpty())
        presenter.on12MonthsClick()
        presenter.onInsuranceFormChanged()
        presenter.on6MonthsClick()
        presenter.onInsuranceFormChanged()
        assertEquals(listOf(0 to 98.99, 1 to 85.99), requested.map { it.id to it.price })
    }
}
