/*
 * Shows the exercise library as a list that can be searched by name and filtered by muscle, with a
 * tap on any row opening that exercise's detail screen. The search text, the chosen muscles and a
 * sheet-visibility flag are local Compose state, and changes to any of them make the match list
 * recompute. The top bar title, the search prompt and the list all read the same muscle set, and
 * the filter sheet writes to it, so a change in the sheet updates all three at once.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.ExerciseDetailRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.core.Muscle

/** Searchable exercise library: filter by name and muscles. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Library(model: AppModel, nav: Navigator) {
    // Nothing is drawn until model.data emits a non-null value. Collection pauses with the
    // lifecycle, and data is only used for the body gender passed to the sheet.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // The query survives recreation through rememberSaveable, but the muscle set uses plain
    // remember, so the selected filter resets after recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var muscles by remember { mutableStateOf<Set<Muscle>>(emptySet()) }
    // Sheet open/closed is ephemeral UI state, not saved across process death.
    var showSheet by remember { mutableStateOf(false) }

    val library = model.library
    // The search runs again only when the query, the muscles or the library changes. Results are
    // capped at 200, so if 350 exercises match, only the first 200 are listed.
    val matches = remember(query, muscles, library) {
        library.search(query, muscles = muscles).take(200)
    }

    // The top app bar reacts to scrolling via a pinned scroll behavior.
    val scroll = TopAppBarDefaults.pinnedScrollBehavior()
    // The nested scroll connection lets scrolling in the list drive the top bar's pinned scroll
    // behavior.
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (muscles.isEmpty()) stringResource(R.string.exercise_library)
                        else HomeFormat.musclesSummary(muscles),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { IconButton(onClick = nav::back) { libraryBackIcon() } },
                actions = { MuscleFilterButton(muscles) { showSheet = true } },
                scrollBehavior = scroll,
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).consumeWindowInsets(pad).imePadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // The prompt is built from the selected muscles and the total library size, not from
            // the number of matches.
            SearchField(
                query, { query = it },
                HomeFormat.searchPrompt(muscles, library.all.size),
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            LazyColumn(Modifier.fillMaxSize().testTag("libraryList"), contentPadding = PaddingValues(bottom = 16.dp)) {
                // Rows are keyed by exercise id, so items keep their identity as matches change.
                // LazyColumn requires these keys to be unique within the list.
                items(matches, key = { it.id }) { exercise ->
                    ExerciseRowContent(
                        model, exercise,
                        Modifier.fillMaxWidth()
                            .clickable { nav.open(ExerciseDetailRoute(exercise.id)) }
                            .padding(horizontal = 16.dp)
                            .testTag("libraryExercise-${exercise.name}"),
                    )
                }
            }
        }
    }

    // The sheet writes its selection directly into muscles, so results update live. Dismissing the
    // sheet only clears the flag and keeps the chosen filter.
    if (showSheet) {
        MuscleFilterSheet(
            model, muscles, data.settings.bodyGender,
            onChange = { muscles = it }, onDismiss = { showSheet = false },
        )
    }
}
