package com.lorroto.android.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.FreeTier
import com.lorroto.core.MeasurementRecord
import com.lorroto.core.MeasurementSite
import java.time.LocalDate

/**
 * Shows one measurement site's history, newest rules from FreeTier applied, with dialogs to add or
 * edit records.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasurementSiteDetail(model: AppModel, nav: Navigator, site: MeasurementSite) {
    // Nothing is shown until the stored data has loaded.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // rememberSaveable keeps this dialog open across configuration changes.
    var showMeasure by rememberSaveable { mutableStateOf(false) }
    // Epoch day of the record being edited, or null when no record dialog is open.
    var editDay by rememberSaveable { mutableStateOf<Long?>(null) }
    val unit = data.settings.weight.unit
    // Read once per composition and passed to the free-tier filter, so the visible window moves
    // only when this screen recomposes.
    val now = model.now()
    val history = history(data, site)
    val pro = LocalPro.current
    // Without pro access only the free-tier window of the history stays visible.
    val visible = FreeTier.visibleMeasurements(history, pro, now, zone())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(site.displayName) },
                navigationIcon = {
                    IconButton(onClick = nav::back) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { showMeasure = true }) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .fillMaxSize()
                .testTag("siteDetail"),
            contentPadding = PaddingValues(start = Gb.screenPadding, end = Gb.screenPadding, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(visible) { record ->
                MeasurementHistoryRow(
                    record,
                    unit,
                    modifier = Modifier.clickable { editDay = record.date.toEpochDay() },
                )
            }
            // The notice appears only when the free-tier window actually hid some records. Pro
            // users never see it.
            if (!pro && visible.size < history.size) {
                item {
                    FreeTierHistoryNotice(model, data, site)
                }
            }
        }
    }

    if (showMeasure) {
        // The measure dialog gets a one-site list, so a new session from here records only this
        // site.
        MeasureSessionDialog(model, listOf(site)) {
            showMeasure = false
        }
    }
    // Only the epoch day is saved, so after recreation the dialog reopens on the same date,
    // rebuilt with LocalDate.ofEpochDay.
    editDay?.let { day ->
        MeasurementRecordDialog(
            model,
            LocalDate.ofEpochDay(day),
            MeasurementRecord.Kind.of(site),
        ) {
            editDay = null
        }
    }
}
