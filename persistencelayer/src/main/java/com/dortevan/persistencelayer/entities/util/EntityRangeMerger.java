package com.dortevan.persistencelayer.entities.util;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Merges two lists of dated entities into one timeline from a start date. The first list wins:
 * the second only fills the days the first leaves uncovered. Ranges are whole days with inclusive
 * ends (a piece cut before a range starting on day S ends on S - 1, one resumed after a range
 * ending on day E starts on E + 1) and a null end is open. An element whose range changes comes
 * out as a copyEntity() copy, so the inputs keep their dates. With labels, every output element
 * gets its list's label; a null label keeps the element's own.
 */
public class EntityRangeMerger<T extends IHasEffectiveDateRange> {

    private final List<T> first;
    private final List<T> second;
    private final LocalDateTime mergeStart;
    private final String firstPrecedence;
    private final String secondPrecedence;

    public EntityRangeMerger(final List<T> first, final List<T> second, final LocalDateTime mergeStart) {
        this(first, second, mergeStart, null, null);
    }

    public EntityRangeMerger(final List<T> first, final List<T> second, final LocalDateTime mergeStart,
                             final String firstPrecedence, final String secondPrecedence) {
        this.first = first;
        this.second = second;
        this.mergeStart = mergeStart;
        this.firstPrecedence = firstPrecedence;
        this.secondPrecedence = secondPrecedence;
    }

    public List<T> mergeDateRanges() {
        final List<T> merged = new ArrayList<>();
        final List<LocalDateTime[]> covered = new ArrayList<>();
        add(first, firstPrecedence, merged, covered);
        add(second, secondPrecedence, merged, covered);
        merged.sort(Comparator.comparing(IHasEffectiveDateRange::getRangeStart));
        return merged;
    }

    private void add(final List<T> list, final String precedence, final List<T> merged,
                     final List<LocalDateTime[]> covered) {
        // Within one list a later-starting element takes over from its start (on equal starts the
        // later one in the list): successive source rows, or rates all cut to one rule end, then
        // each hold until the next one begins.
        final List<T> ordered = new ArrayList<>(list);
        Collections.reverse(ordered);
        ordered.sort(Comparator.comparing(IHasEffectiveDateRange::getRangeStart,
                Comparator.nullsFirst(Comparator.<LocalDateTime>naturalOrder())).reversed());
        for (final T element : ordered) {
            final LocalDateTime start = element.getRangeStart() == null || element.getRangeStart().isBefore(mergeStart)
                    ? mergeStart : element.getRangeStart();
            final LocalDateTime end = element.getRangeEnd();
            if (end != null && end.isBefore(start)) {
                continue;
            }
            for (final LocalDateTime[] piece : uncovered(start, end, covered)) {
                T out = element;
                if (!piece[0].equals(element.getRangeStart()) || !Objects.equals(piece[1], end)) {
                    out = element.copyEntity();
                    out.setRangeStart(piece[0]);
                    out.setRangeEnd(piece[1]);
                }
                // Set on copies too, which need not carry the label.
                out.setPrecedence(precedence != null ? precedence : element.getPrecedence());
                merged.add(out);
            }
            covered.add(new LocalDateTime[] {start, end});
        }
    }

    private static List<LocalDateTime[]> uncovered(final LocalDateTime start, final LocalDateTime end,
                                                   final List<LocalDateTime[]> covered) {
        final List<LocalDateTime[]> pieces = new ArrayList<>();
        covered.sort(Comparator.comparing((LocalDateTime[] range) -> range[0]));
        LocalDateTime from = start;
        for (final LocalDateTime[] range : covered) {
            if (days(range[1]) >= days(from) && days(range[0]) <= days(end)) {
                if (days(range[0]) > days(from)) {
                    addPiece(pieces, from, range[0].minusDays(1));
                }
                if (range[1] == null) {
                    return pieces;
                }
                from = range[1].plusDays(1);
            }
        }
        addPiece(pieces, from, end);
        return pieces;
    }

    private static void addPiece(final List<LocalDateTime[]> pieces, final LocalDateTime start,
                                 final LocalDateTime end) {
        // Days compare whole above; times within a day can still leave an empty piece to skip.
        if (end == null || !end.isBefore(start)) {
            pieces.add(new LocalDateTime[] {start, end});
        }
    }

    /** Whole day number; null (an open end) is after every day. */
    private static long days(final LocalDateTime date) {
        return date == null ? Long.MAX_VALUE : date.toLocalDate().toEpochDay();
    }
}
