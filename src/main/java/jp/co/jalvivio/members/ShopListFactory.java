/*
 * Caches a distance-sorted shop list per brand id in a static map and loads shops from the
 * database on the first request for each id. get creates the map on demand, empties it once after
 * needsRecreate is called, and builds a list only on a cache miss. Each list holds the shops
 * findAll returns that have both coordinates, with no filtering by brand id. It is ordered by the
 * location passed when it was built, and later calls reuse that order until the next
 * needsRecreate.
 */
package jp.co.jalvivio.members;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.jalvivio.members.db.dao.ShopDao;
import jp.co.jalvivio.members.db.entity.ShopEntity;

public class ShopListFactory {

    private final static String TAG = "ShopListFactory";

    private static HashMap<Integer, List<Shop>> pool;

    private static boolean needsRecreate;

    private ShopListFactory() {
        pool = new HashMap<Integer, List<Shop>>();
    }

    public synchronized static List<Shop> get(int brandid, Location location, SQLiteDatabase sqLiteDatabase) {
        if (pool == null) {
            pool = new HashMap<Integer, List<Shop>>();
        }
        if (needsRecreate) {
            pool.clear();
            needsRecreate = false;
        }
        List<Shop> brandShops = pool.get(brandid);
        if (brandShops == null) {
            brandShops = create(brandid, location, sqLiteDatabase);
        }
        return brandShops;
    }


    /**
     * Not synchronized, and it relies on get having created pool; if it is called before any get,
     * pool is null and put throws.
     */
    public static List<Shop> create(int brandid, Location location, SQLiteDatabase sqLiteDatabase) {
        List<Shop> sorted = createShopList(sqLiteDatabase);
        Collections.sort(sorted, new ShopDistanceComparator(location));
        pool.put(brandid, sorted);
        return sorted;
    }

    public static void needsRecreate() {
        needsRecreate = true;
    }

    private static List<Shop> createShopList(SQLiteDatabase sqLiteDatabase) {

        Log.d(TAG, "createShopList()");

        List<Shop> shops = new ArrayList<Shop>();
        ShopDao shopDao = new ShopDao(sqLiteDatabase);
        List<ShopEntity> shopEntities = shopDao.findAll();

        for (ShopEntity shopEntity : shopEntities) {
            if (shopEntity.getLatitude() == null || shopEntity.getLongitude() == null) {
                continue;
            }
            shops.add(new Shop(shopEntity.getShopId(), shopEntity.getBrandIds(), shopEntity.getLatitude(), shopEntity.getLongitude()));
        }
        return shops;
    }

}
