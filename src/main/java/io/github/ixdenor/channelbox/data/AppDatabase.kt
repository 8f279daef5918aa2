package io.github.ixdenor.channelbox.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database behind the channel list, EPG, per-channel overrides, VOD and
 * recordings.
 *
 * Known schema changes move through the migrations below; anything else falls
 * back to a destructive rebuild.
 */
@Database(
    entities = [
        ChannelEntity::class, ProgramEntity::class, OverrideEntity::class,
        VodEntity::class, VodProgressEntity::class, RecordingEntity::class,
        FavoriteEntity::class, ProgramFts::class,
    ],
    version = 8,
    exportSchema = false,
)
/**
 * Room chains the steps below in order, so a v3 file runs 3→4 through 7→8. A step with no entry,
 * such as from v1, rebuilds the database empty instead.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun channels(): ChannelDao
    abstract fun overrides(): OverrideDao
    abstract fun programs(): ProgramDao
    abstract fun recordings(): RecordingDao
    abstract fun vod(): VodDao

    companion object {
        /** v2 → v3: channels learn how to rebuild a playback URL for replay. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite adds one column per ALTER TABLE. Existing rows get NULL in both columns,
                // so the columns have to stay nullable.
                db.execSQL("ALTER TABLE channels ADD COLUMN catchupType TEXT")
                db.execSQL("ALTER TABLE channels ADD COLUMN catchupSource TEXT")
            }
        }

        /** v3 → v4: remember which playlist a channel came from. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE channels ADD COLUMN playlistId TEXT")
            }
        }

        /** v4 → v5: on-demand movies and series, their resume positions — and
         * an index on the programmes' start time. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Column types, nullability and keys must match what Room expects for VodItem and
                // PlaybackProgress, or its schema check fails when the database opens after
                // migrating.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `vod` (`id` TEXT NOT NULL, `playlistId` TEXT NOT NULL, " +
                        "`kind` TEXT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, " +
                        "`poster` TEXT, `url` TEXT, `headers` TEXT, `seriesKey` TEXT, " +
                        "`season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, " +
                        "`added` INTEGER NOT NULL, `sortIndex` INTEGER NOT NULL, " +
                        "`plot` TEXT, `rating` TEXT, `year` TEXT, PRIMARY KEY(`id`))",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_kind_category` ON `vod` (`kind`, `category`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_seriesKey` ON `vod` (`seriesKey`)")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `vod_progress` (`id` TEXT NOT NULL, " +
                        "`position` INTEGER NOT NULL, `duration` INTEGER NOT NULL, " +
                        "`updated` INTEGER NOT NULL, `showId` TEXT, PRIMARY KEY(`id`))",
                )
                // Only the index is new here; the programs table itself is not created by this
                // step.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_programs_start` ON `programs` (`start`)")
            }
        }

        /** v5 → v6: `added`/`sortIndex` join the VOD indexes, replacing
         * `vod(kind, category)`, and `sortIndex` is stored negated. */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            // The sortIndex update flips positives only: 5 becomes -5, while 0 and -3 stay as they
            // are.
            override fun migrate(db: SupportSQLiteDatabase) {
                // The new four-column index starts with kind and category, so it also serves
                // lookups the old two-column index covered.
                db.execSQL("DROP INDEX IF EXISTS `index_vod_kind_category`")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_vod_kind_added_sortIndex` " +
                        "ON `vod` (`kind`, `added`, `sortIndex`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_vod_kind_category_added_sortIndex` " +
                        "ON `vod` (`kind`, `category`, `added`, `sortIndex`)",
                )
                // Guarded, so already-negative rows are left as they are.
                db.execSQL("UPDATE vod SET sortIndex = -sortIndex WHERE sortIndex > 0")
            }
        }

        /** v6 → v7: per-channel overrides — name, hidden, locked, position. */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // hidden and locked store Booleans as 0/1 and are required; name and position are
                // nullable.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `overrides` (`id` TEXT NOT NULL, " +
                        "`name` TEXT, `hidden` INTEGER NOT NULL, `locked` INTEGER NOT NULL, " +
                        "`position` INTEGER, PRIMARY KEY(`id`))",
                )
            }
        }

        /** v7 → v8: favourites and the full-text index over programme titles and descriptions. */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `favourites` (`favouriteId` TEXT NOT NULL, PRIMARY KEY(`favouriteId`))")
                db.execSQL(
                    "CREATE VIRTUAL TABLE IF NOT EXISTS `programs_fts` USING FTS4(" +
                        "`title` TEXT NOT NULL, `description` TEXT, content=`programs`)",
                )
                for ((name, op) in listOf("BEFORE_UPDATE" to "BEFORE UPDATE", "BEFORE_DELETE" to "BEFORE DELETE")) {
                    db.execSQL(
                        "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_programs_fts_$name $op ON `programs` " +
                            "BEGIN DELETE FROM `programs_fts` WHERE `docid`=OLD.`rowid`; END",
                    )
                }
                for ((name, op) in listOf("AFTER_UPDATE" to "AFTER UPDATE", "AFTER_INSERT" to "AFTER INSERT")) {
                    db.execSQL(
                        "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_programs_fts_$name $op ON `programs` " +
                            "BEGIN INSERT INTO `programs_fts`(`docid`, `title`, `description`) " +
                            "VALUES (NEW.`rowid`, NEW.`title`, NEW.`description`); END",
                    )
                }
                db.execSQL("INSERT INTO `programs_fts`(`programs_fts`) VALUES('rebuild')")
            }
        }

        /**
         * Each call builds a new instance on the same channelbox.db file.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "channelbox.db")
                .addMigrations(
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                )
                // Any version step without a migration rebuilds the database.
                .fallbackToDestructiveMigration()
                .build()
    }
}
