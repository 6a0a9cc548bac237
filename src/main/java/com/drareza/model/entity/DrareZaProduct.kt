/*
 * Builds fixed premium product records chosen by plan type, duration and whether the QR add-on is
 * included. Callers use only Builder.createPremiumProduct, which maps the three inputs to one
 * private factory; each factory returns a new instance with hard-coded id, price and text. Each QR
 * variant costs 3.99 more than its plain form, for example 14.99 becomes 18.98.
 */
package com.drareza.model.entity

import com.drareza.view.fragment.PremiumPage

open class DrareZaProduct(
	var id: Int = 0,
	var price: Double = 0.00,
	var title: String = "",
	var description: String = ""
) {

	companion object {

		class Builder {

			companion object {

				/**
				 * Returns null when type matches neither plan, or when a silver plan is asked for
				 * with a duration other than year or week. Example: (PREMIUM_GOLD, DURATION_WEEK,
				 * true) still yields product 25.
				 */
				fun createPremiumProduct(type: Int, duration: Int, withQr: Boolean): DrareZaProduct? {
					when (type) {
						PremiumPage.PREMIUM_SILVER -> {
							// This inner when has no else branch, so an unmatched silver duration
							// falls through to the null return at the end.
							when (duration) {
								PremiumPage.DURATION_YEAR -> return if (withQr)
									createSilverYearProductQr()
								else
									createSilverYearProduct()
								PremiumPage.DURATION_WEEK -> return if (withQr)
									createSilverWeekProductQr()
								else
									createSilverWeekProduct()
							}
						}
						// Duration is not checked here, so gold always resolves to a one-year
						// product.
						PremiumPage.PREMIUM_GOLD -> return if (withQr)
							createGoldProductQr()
						else
							createGoldProduct()
					}
					return null
				}

				/**
				 * Silver products use ids 20 to 23, and gold uses 24 and 25; ids for QR variants
				 * are one above their plain form.
				 */
				private fun createSilverWeekProduct(): DrareZaProduct {
					return DrareZaProduct(
						id = 22,
						price = 4.99,
						title = "1 semana Gas Biker SILVER",
						description = "1 semana Gas Biker SILVER"
					)
				}

				private fun createSilverWeekProductQr(): DrareZaProduct {
					return DrareZaProduct(
						id = 23,
						price = 8.98,
						title = "1 semana Gas Biker SILVER + 1 SOS - QR",
						description = "1 semana Gas Biker SILVER + 1 SOS - QR"
					)
				}

				private fun createSilverYearProduct(): DrareZaProduct {
					return DrareZaProduct(
						id = 20,
						price = 14.99,
						title = "1 año Gas Biker SILVER",
						description = "1 año Gas Biker SILVER"
					)
				}

				private fun createSilverYearProductQr(): DrareZaProduct {
					return DrareZaProduct(
						id = 21,
						price = 18.98,
						title = "1 año Gas Biker SILVER + 1 SOS - QR",
						description = "1 año Gas Biker SILVER + 1 SOS - QR"
					)
				}

				private fun createGoldProduct(): DrareZaProduct {
					return DrareZaProduct(
						id = 24,
						price = 59.99,
						title = "1 año Gas Biker GOLD",
						description = "1 año Gas Biker GOLD"
					)
				}

				private fun createGoldProductQr(): DrareZaProduct {
					return DrareZaProduct(
						id = 25,
						price = 63.98,
						title = "1 año Gas Biker GOLD + 1 SOS - QR",
						description = "1 año Gas Biker GOLD + 1 SOS - QR"
					)
				}

			}

		}

	}

}
