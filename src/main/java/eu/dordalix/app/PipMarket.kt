/*
 * Builds a fixed in-memory item catalogue and answers ownership and room-layout questions about
 * sets of item ids. Sixty room items come from six collections times ten furnishing slots, and
 * five milestone keepsakes are added to them. The older wearable and room items are reachable only
 * through the id lookup. Callers pass raw id sets to owned, which keeps the known ids and adds the
 * free ones. Its result feeds equipped, visibleOwned and preview, which all resolve ids through
 * the same map; equipped and preview leave at most one item per slot.
 */
package eu.dordalix.app

object PipMarket {
    /**
     * These stay resolvable by id for old saves but are left out of items, so their zero prices
     * never reach freeIds.
     */
    val legacyItems = listOf(
        PipItem("scarf_mint", "Mint scarf", PipSlot.NECK, 0, 0xFF438B78),
        PipItem("scarf_coral", "Coral scarf", PipSlot.NECK, 10, 0xFFDC806F),
        PipItem("scarf_check", "Picnic scarf", PipSlot.NECK, 20, 0xFF728AB9, 0xFFFFE8C7),
        PipItem("scarf_rainbow", "Rainbow scarf", PipSlot.NECK, 30, 0xFFCA739C, 0xFFF2C55F),
        PipItem("bow_leaf", "Little leaf bow", PipSlot.HEAD, 0, 0xFFC68091),
        PipItem("hat_beanie", "Cloud beanie", PipSlot.HEAD, 20, 0xFF8698C3),
        PipItem("hat_explorer", "Explorer hat", PipSlot.HEAD, 30, 0xFFD5B36D, 0xFF806044),
        PipItem("hat_earmuffs", "Cozy earmuffs", PipSlot.HEAD, 25, 0xFFD28DAB),
        PipItem("crown_sun", "Sunrise crown", PipSlot.HEAD, 0, milestone = 3, colour = 0xFFEFC96D),
        PipItem("crown_star", "Starlight crown", PipSlot.HEAD, 0, milestone = 7, colour = 0xFFAE9EDC, detail = 0xFFF9DE87),
        PipItem("crown_forest", "Woodland crown", PipSlot.HEAD, 0, milestone = 14, colour = 0xFF639B77, detail = 0xFFF3C16E),
        PipItem("top_knit", "Cream knit", PipSlot.BODY, 0, colour = 0xFFECD5AC, detail = 0xFFAD8862),
        PipItem("top_raincoat", "Sunny raincoat", PipSlot.BODY, 25, 0xFFF0C45C, 0xFFAA762D),
        PipItem("top_pajamas", "Star pajamas", PipSlot.BODY, 25, 0xFF788BAE, 0xFFFFE3A0),
        PipItem("top_cape", "Adventure cape", PipSlot.BODY, 30, 0xFFB2769E, 0xFFF4CF77),
        PipItem("glasses_round", "Round glasses", PipSlot.EYES, 10, 0xFF8B6849),
        PipItem("glasses_sun", "Sunny shades", PipSlot.EYES, 20, 0xFF496567, 0xFFDDAD6D),
        PipItem("shoes_boots", "Puddle boots", PipSlot.FEET, 20, 0xFFDEAD50),
        PipItem("shoes_slippers", "Cloud slippers", PipSlot.FEET, 15, 0xFFECB9A9),
        PipItem("shoes_sneakers", "Little sneakers", PipSlot.FEET, 20, 0xFF73A79B),
        PipItem("rug_mint", "Meadow rug", PipSlot.RUG, 0, colour = 0xFF82B9A2),
        PipItem("rug_sunset", "Sunset rug", PipSlot.RUG, 15, 0xFFDA9B84),
        PipItem("rug_stars", "Starlight rug", PipSlot.RUG, 25, 0xFF8E95BE),
        PipItem("wall_meadow", "Meadow walls", PipSlot.WALL, 0, colour = 0xFFE5E4CE),
        PipItem("wall_rose", "Rose cottage", PipSlot.WALL, 20, 0xFFEEDBDB),
        PipItem("wall_twilight", "Twilight cottage", PipSlot.WALL, 25, 0xFFD9DFEF)
    )

    private val collectionNames = listOf(
        "First room", "Meadow room", "Seaside room",
        "Starlight room", "Reading nook", "Treehouse room"
    )
    private val themes = listOf(
        0xFFC39472, 0xFF79A78F, 0xFF6EABC0,
        0xFF8D86B5, 0xFFB98277, 0xFF83A16C
    )
    /**
     * Base price per collection, indexed in step with collectionNames and themes, so all three
     * lists must keep the same length.
     */
    private val bases = listOf(10, 35, 65, 105, 155, 230)
    /**
     * Order matters because each slot's index feeds the price step in generatedItems, and the
     * isRoom check also relies on this list.
     */
    val furnishingSlots = listOf(
        PipSlot.BED, PipSlot.SOFA, PipSlot.TV, PipSlot.STORAGE, PipSlot.DESK,
        PipSlot.LAMP, PipSlot.PLANT, PipSlot.RUG, PipSlot.WALL, PipSlot.ART
    )
    val names = mapOf(
        PipSlot.BED to "Bed",
        PipSlot.SOFA to "Sofa",
        PipSlot.TV to "Television",
        PipSlot.STORAGE to "Storage",
        PipSlot.DESK to "Desk",
        PipSlot.LAMP to "Lamp",
        PipSlot.PLANT to "Plant",
        PipSlot.RUG to "Rug",
        PipSlot.WALL to "Wallpaper",
        PipSlot.ART to "Wall art"
    )

    // One item per furnishing slot for every room collection; the first room's plant is free.
    private val generatedItems = collectionNames.mapIndexed { collectionIndex, collection ->
        furnishingSlots.mapIndexed { itemIndex, slot ->
            val price = if (collectionIndex == 0 && slot == PipSlot.PLANT) {
                0
            } else {
                // For Seaside room (index 2) and LAMP (index 5), the price is 65 + (5 % 4) * 5 =
                // 70.
                bases[collectionIndex] + (itemIndex % 4) * 5
            }
            PipItem(
                "home_${slot.name.lowercase()}_$collectionIndex",
                names.getValue(slot),
                slot,
                price,
                themes[collectionIndex],
                detail = if (collectionIndex == 3) 0xFFF8D68E else 0xFFFFEED8,
                collection = collection,
                variant = collectionIndex
            )
        }
    }.flatten()

    private val keepsakes = listOf(
        PipItem("keepsake_leaf", "First-day leaf print", PipSlot.ART, 0, colour = 0xFF73A082, milestone = 1),
        PipItem("keepsake_sun", "Sunshine wall print", PipSlot.ART, 0, colour = 0xFFE8BA6D, milestone = 3),
        PipItem("keepsake_stars", "Starlight wall print", PipSlot.ART, 0, colour = 0xFF8E89BC, milestone = 7),
        PipItem("keepsake_forest", "Forest wall print", PipSlot.ART, 0, colour = 0xFF698D66, milestone = 14),
        PipItem("keepsake_adventure", "Adventure wall print", PipSlot.ART, 0, colour = 0xFFAB8370, milestone = 30)
    )

    val items = generatedItems + keepsakes
    /**
     * Mixing both lists here lets owned, find and equipped accept legacy ids, and their ids do not
     * clash with the generated or keepsake ids.
     */
    private val byId = (legacyItems + items).associateBy(PipItem::id)
    val starterOutfit: Set<String> = emptySet()
    /**
     * Generated prices start at 10 except the first room's plant, and keepsakes have milestones,
     * so this yields only "home_plant_0".
     */
    val freeIds = items.filter { it.price == 0 && it.milestone == 0 }.map(PipItem::id).toSet()

    /**
     * Unknown ids are dropped, and the free ids are always granted even if absent from ids.
     */
    fun owned(ids: Set<String>): Set<String> =
        freeIds + ids.filterTo(LinkedHashSet()) { byId.containsKey(it) }
    fun find(id: String) = byId[id]

    // Keeps at most one owned room item per slot, picking the first id in sorted order.
    fun equipped(ids: Set<String>, owned: Set<String>): Set<String> {
        val usedSlots = mutableSetOf<PipSlot>()
        // Sorting by id picks the winner per slot; with "home_bed_0" and "home_bed_3" both owned,
        // only "home_bed_0" survives, and "home_rug_1" beats legacy "rug_mint".
        return ids
            .filter { owned.contains(it) && byId.containsKey(it) && isRoom(byId.getValue(it)) }
            .sorted()
            .filter { usedSlots.add(byId.getValue(it).slot) }
            .toSet()
    }

    /**
     * Legacy RUG and WALL items count as room items here, and several items may share a slot.
     */
    fun visibleOwned(ids: Set<String>) =
        owned(ids).mapNotNull { byId[it] }.filter { isRoom(it) }

    fun preview(equipped: Set<String>, item: PipItem): Set<String> =
        equipped.filterNotTo(LinkedHashSet()) {
            // Ids unknown to the catalogue give null, never match, and so stay in the preview.
            find(it)?.slot == item.slot
        } + item.id

    fun isRoom(item: PipItem) = item.slot in furnishingSlots

    fun displayName(l: AppStrings, item: PipItem): String =
        if (item.collection.isEmpty()) {
            l(item.title)
        } else {
            l("{0} · {1}", l(item.collection), l(item.title))
        }
}
