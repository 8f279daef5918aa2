package io.github.ixdenor.channelbox.data

import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indices back the DAO's filters on stop and start and its ordering by epgId and start.
 */
@Entity(
    tableName = "programs",
    indices = [Index("epgId"), Index("start"), Index("stop")]
)
data class ProgramEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val epgId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String?
)

/** Full-text index over the programmes' titles and descriptions; its rowid is the programme's rowId. */
@Fts4(contentEntity = ProgramEntity::class)
@Entity(tableName = "programs_fts")
data class ProgramFts(val title: String, val description: String?)
