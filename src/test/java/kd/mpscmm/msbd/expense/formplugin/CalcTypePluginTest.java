/*
 * Opens the msbd_calctype form in a FormView and checks its calcbase picker. Only a click on
 * calcbase opens a modal botp_selectfield form, whose tree puts the header fields after the entry
 * node. Closing the picker with a field key that is in the tree fills calcbase and calcbasename.
 * An unknown or empty key leaves the earlier pick unchanged.
 */
package kd.mpscmm.msbd.expense.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;

public class CalcTypePluginTest {

	/**
	 * Collects each node's id in tree order, so whole node lists can be compared with one
	 * assertion; a node without an id adds null.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> ids(List<Map<String, Object>> nodes) {
		List<String> ids = new ArrayList<>();
		for (Map<String, Object> node : nodes) {
			ids.add((String) node.get("id"));
		}
		return ids;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pickingAFieldOfThePriceModelSetsTheCalculationBase() throws Exception {
		FormView view = FormView.open("msbd_calctype");

		// A click on any field other than calcbase must open nothing, so no shown form is expected
		// yet.
		view.click("name");
		assertNull(view.getShownForm());

		view.click("calcbase");
		FormShowParameter picker = view.getShownForm();
		assertEquals("botp_selectfield", picker.getFormId());
		assertEquals(ShowType.Modal, picker.getOpenStyle().getShowType());
		// The picker gets its tree as a JSON string in the treenodes custom parameter, decoded
		// here into nested maps and lists.
		Map<String, Object> tree = SerializationUtils.fromJsonString((String) picker.getCustomParams().get("treenodes"),
				Map.class);
		List<Map<String, Object>> children = (List<Map<String, Object>>) tree.get("children");
		// the header fields are lifted to the root, behind the entry node; the pk is dropped
		assertEquals("billentry", children.get(0).get("id"));
		// subList(1, size) skips the entry node, so this pins both the order and the exact set of
		// the header fields that follow it.
		assertEquals(ids(children).subList(1, children.size()),
				Arrays.asList("bizorg", "currency", "bizbillno", "billstatus", "ischargeoff"));
		// containsAll only requires these two entry fields to be present; other entry fields may
		// appear in any order.
		assertTrue(ids((List<Map<String, Object>>) children.get(0).get("children")).containsAll(
				Arrays.asList("qty", "amountandtax")));

		// Closing with a key from the tree stores the key in calcbase and the field's name in
		// calcbasename.
		view.closeShownForm("qty");
		assertEquals("qty", view.getModel().getValue("calcbase"));
		assertEquals("数量", view.getModel().getValue("calcbasename"));

		// Each round reopens the picker first, so both a key that is not in the tree and an empty
		// key are tested against the qty pick made above.
		for (String unknown : new String[] { "nosuchfield", "" }) {
			view.click("calcbase");
			view.closeShownForm(unknown);
			assertEquals("qty", view.getModel().getValue("calcbase"));
			assertEquals("数量", view.getModel().getValue("calcbasename"));
		}
	}

}
