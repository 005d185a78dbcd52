/*
 * Holds one product or purchase as plain public fields, built from store JSON. fromJson reads the
 * store's field names and also unpacks a developerPayload that is itself JSON. fromLegacyJson
 * reads an older m-prefixed layout and copies those values back into the dictionary under the
 * current names, so later code can read productId, price and the rest either way. toString prints
 * only the fields that are set, plus resultCode.
 */
package ru.pelraro.mrgservice;

public class PurchaseItem {
	public String sku = null;
	public String price = null;
	public String title = null;
	public String type = null;
	public String description = null;
	public MRGSMap dictionary = null;
	public String purchaseToken = null;
	/**
	 * transactionId starts empty rather than null. resultCode starts at -1, the same value
	 * PurchaseCompleteTask treats as a missing state.
	 */
	public String transactionId = "";
	public int resultCode = -1;
	public String originalJson = null;
	public String developerPayload = null;
	public String userId = null;
	public String rewardToken = null;

	public PurchaseItem() {

	}

	public static PurchaseItem fromJson(String json) {
		return fromJson(json, null);
	}

	public static PurchaseItem fromJson(String json, String type) {
		PurchaseItem item = new PurchaseItem();
		item.originalJson = json;
		item.dictionary = MrgsJsonConverter.parseMap(json);

		item.sku = (String)item.dictionary.valueForKey("productId");
		item.price = (String)item.dictionary.valueForKey("price");
		// An explicit type argument overrides the type field found in the JSON.
		item.type = (type == null) ? ((String)item.dictionary.valueForKey("type")) : type;
		item.title = (String)item.dictionary.valueForKey("title");
		item.description = (String)item.dictionary.valueForKey("description");
		item.purchaseToken = (String)item.dictionary.valueForKey("purchaseToken");

		if (item.dictionary.containsKey("developerPayload")) {
			// developerPayload is a JSON string nested inside the JSON. Its own developerPayload
			// and userId keys fill the item; when it parses to null, both fields stay null.
			MRGSMap payload = MrgsJsonConverter.parseMap((String)item.dictionary.valueForKey("developerPayload"));
			if (payload != null) {
				item.developerPayload = (String)payload.objectForKey("developerPayload");
				item.userId = (String)payload.objectForKey("userId");
			}
		}
		if (item.dictionary.containsKey("rewardToken")) {
			item.rewardToken = (String)item.dictionary.objectForKey("rewardToken");
		}

		return item;
	}

	static PurchaseItem fromLegacyJson(String json) {
		PurchaseItem item = new PurchaseItem();
		item.dictionary = MrgsJsonConverter.parseMap(json);

		item.sku = (String)item.dictionary.valueForKey("mItemId");
		item.price = (String)item.dictionary.valueForKey("mItemPriceString");
		item.type = (String)item.dictionary.valueForKey("mType");
		item.title = (String)item.dictionary.valueForKey("mItemName");
		item.description = (String)item.dictionary.valueForKey("mItemDesc");

		// Writing the values back under the current keys lets code that reads productId, price,
		// type, title or description from the dictionary treat legacy items the same way.
		item.dictionary.addObject("productId", item.sku);
		item.dictionary.addObject("price", item.price);
		item.dictionary.addObject("type", item.type);
		item.dictionary.addObject("title", item.title);
		item.dictionary.addObject("description", item.description);

		return item;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("MRGSPurchaseItem = {");

		if(sku != null) {
			builder.append("  sku = ").append(sku).append(";\n");
		}
		if(price != null) {
			builder.append("  price = ").append(price).append(";\n");
		}
		if(title != null) {
			builder.append("  title = ").append(title).append(";\n");
		}
		if(type != null) {
			builder.append("  type = ").append(type).append(";\n");
		}
		if(description != null) {
			builder.append("  description = ").append(description).append(";\n");
		}
		if(dictionary != null) {
			builder.append("  dictionary = ").append(dictionary.toString()).append(";\n");
		}
		if(transactionId != null) {
			builder.append("  transactionId = ").append(transactionId).append(";\n");
		}
		builder.append("  resultCode = ").append(resultCode).append(";\n");

		builder.append("}\n");

		return builder.toString();
	}
}
