/*
 * Tests product browsing: the category levels down to a product list, a product page and its
 * exhibitor link, and the All Products list, whose section rows must not shift which product a tap
 * opens. setUp already does the first start, so every test begins on the main menu.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
		app.firstStart("rheum2014");
	}

	@Test
	public void productsListByCategoryAndAProductPageShows() {
		String top = app.tap("Products").describe();
		assertEquals(ProductCategories.class, app.current().getClass());
		assertTrue(top, top.contains("row: Devices") && top.contains("row: Pharmaceuticals") && top.contains("row: Software"));
		// Three taps go down category, subcategory and a third level; list rows show product and
		// exhibitor joined by " | ".
		String list = app.tap("Pharmaceuticals").tap("Gout").tap("Urate Lowering").describe();
		assertEquals(Products.class, app.current().getClass());
		assertTrue(list, list.contains("row: Urelix Extended-Release Tablets | Medix Pharmaceuticals") && !list.contains("Autoinjector"));
		String page = app.tap("Urelix Extended-Release Tablets").describe();
		assertEquals(ProductDetail.class, app.current().getClass());
		// The page shows the category path joined with " > ".
		assertTrue(page, page.contains("Medix Pharmaceuticals") && page.contains("Pharmaceuticals > Gout > Urate Lowering") && page.contains("once-daily urate-lowering tablet"));
		// the page's exhibitor link opens the exhibitor
		app.tap("Medix Pharmaceuticals");
		assertEquals(ExhibitorDetail.class, app.current().getClass());
	}

	@Test
	public void aRowOfALaterSectionOpensItsOwnProduct() {
		// section headers count as rows: the list must still map a tap to its product
		String all = app.tap("Products").tap("All Products").describe();
		assertTrue(all, all.contains("row: R\n  row: RapidRF Rheumatoid Factor Assay"));
		assertTrue(app.tap("RapidRF Rheumatoid Factor Assay").describe().contains("fifteen-minute point-of-care test"));
		// Two backs leave the product page and the All Products list for the top categories.
		String devices = app.back().back().tap("Devices").describe();
		assertTrue(devices, devices.contains("row: Imaging") && devices.contains("row: Orthotics"));
		// a category without deeper levels lists its products
		assertTrue(app.tap("Orthotics").describe().contains("row: FlexiBrace Wrist Support"));
	}
}
