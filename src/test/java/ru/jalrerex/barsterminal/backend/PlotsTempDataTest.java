/*
 * Checks PlotsTempData.sync, which moves the points added to a series into a UI-side list and
 * empties the source series.
 */
package ru.jalrerex.barsterminal.backend;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

/** Handing a series' points over to the UI-side series. */
public class PlotsTempDataTest {

	@Test
	public void syncKeepsNewestFirstAndAtMostThreeHundredPoints() {
		PlotsTempData data = new PlotsTempData();
		PlotsTempData.PlotData series = data.createPlotData();
		data.addData(series);
		ArrayList<PlotsTempData.PlotData> ui = new ArrayList<PlotsTempData.PlotData>();
		for (int i = 1; i <= 3; i++)
			series.addValue(i);
		// After syncing 1, 2, 3, the UI copy reads newest first: 3 at index 0 and 1 at index 2.
		data.sync(ui);
		assertEquals(0, series.getCount());
		assertEquals(3.0, ui.get(0).getValue(0), 0);
		assertEquals(1.0, ui.get(0).getValue(2), 0);

		for (int i = 4; i <= 400; i++) {
			series.addValue(i);
			data.sync(ui);
		}
		// past 300 points, the 50 oldest go at once
		assertEquals(300, ui.get(0).getCount());
		// At the 301st point the 50 oldest go, leaving 51..301. At the 351st it happens again,
		// leaving 101..351. After 400 points the list therefore holds 101..400, exactly 300.
		assertEquals(400.0, ui.get(0).getValue(0), 0);
		assertEquals(101.0, ui.get(0).getValue(299), 0);
	}
}
