/*
 * Tests EntityRangeMerger, which lays two lists of dated entities onto one timeline, and
 * RangeCandidateFactory, which picks the rows that apply to an authority. Each test builds
 * entities with month-day dates, merges them and compares the whole result to one string from
 * show. The expected strings pin the rules: the first list wins over the second, and a later start
 * takes over within one list. Nothing starts before the merge start, and ranges meet in whole
 * days. Split pieces are copies, so the inputs are left untouched.
 */
package com.dortevan.persistencelayer.entities.util;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.joining;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortevan.persistencelayer.entities.SRCAuthority;
import com.dortevan.persistencelayer.entities.SRCEstablishment;
import com.dortevan.persistencelayer.entities.SRCProductExempt;
import com.dortevan.persistencelayer.entities.SRCRate;
import com.dortevan.persistencelayer.entities.SRCRule;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EntityRangeMergerTest {

    /**
     * Merge start for most tests; no entity here starts earlier, so nothing is trimmed unless a
     * test passes a later date.
     */
    private static final LocalDateTime JAN1 = day("01-01");

    /**
     * Turns "MM-dd" into midnight of that day in one fixed year, so "03-01" gives March 1 at
     * 00:00; null stays null and stands for an open start or end.
     */
    private static LocalDateTime day(final String monthDay) {
        return monthDay == null ? null : LocalDate.parse("2021-" + monthDay).atStartOfDay();
    }

    private static SRCRate rate(final String code, final String start, final String end) {
        return SRCRate.builder().rateCode(code).rate(BigDecimal.TEN).associatedRule(new SRCRule())
                .rateTiers(new ArrayList<>()).startDate(day(start)).endDate(day(end)).build();
    }

    private static List<SRCRate> merge(final List<SRCRate> first, final List<SRCRate> second,
                                       final LocalDateTime start) {
        return new EntityRangeMerger<>(first, second, start).mergeDateRanges();
    }

    /** For example "B 01-01..02-28, A 03-01..open". */
    private static String show(final List<? extends IHasEffectiveDateRange> ranges) {
        return ranges.stream().map(r -> id(r) + " " + text(r.getRangeStart()) + ".." + text(r.getRangeEnd()))
                .collect(joining(", "));
    }

    private static String id(final IHasEffectiveDateRange range) {
        // Rates are named by rate code and other entities by precedence, which is where the
        // five-argument merger writes its labels.
        return range instanceof SRCRate ? ((SRCRate) range).getRateCode() : range.getPrecedence();
    }

    private static String text(final LocalDateTime date) {
        // Dates in the test year print as "MM-dd" by cutting the "yyyy-" prefix off the ISO form,
        // and other years print in full, so a range starting the day after 12-31 shows its year.
        return date == null ? "open" : date.getYear() == 2021 ? date.toLocalDate().toString().substring(5)
                : date.toLocalDate().toString();
    }

    @Test
    public void firstListWinsAndTheSecondOnlyFillsWhatItLeavesUncovered() {
        final SRCRate a = rate("A", "03-01", "03-31");
        final SRCRate b = rate("B", "01-01", null);
        final List<SRCRate> second = asList(b);
        final List<SRCRate> merged = merge(asList(a), second, JAN1);
        // B is open from 01-01, so it survives before A up to 02-28, the day before A starts, and
        // again after A from 04-01, the day after A ends.
        assertEquals("B 01-01..02-28, A 03-01..03-31, B 04-01..open", show(merged));
        assertSame(a, merged.get(1));
        // Split pieces are copies of the element's own class with its fields; the input is not re-dated.
        for (final SRCRate piece : asList(merged.get(0), merged.get(2))) {
            assertSame(SRCRate.class, piece.getClass());
            assertSame(b.getAssociatedRule(), piece.getAssociatedRule());
            assertEquals(BigDecimal.TEN, piece.getRate());
            assertEquals(b.getRateTiers(), piece.getRateTiers());
        }
        assertEquals(day("01-01"), b.getStartDate());
        assertNull(b.getEndDate());
        assertEquals(asList(b), second);

        // B 03-15..04-15 overlaps A's last days, so only its part after A, 04-01..04-15, is kept.
        assertEquals("A 03-01..03-31, B 04-01..04-15", show(merge(asList(a), asList(rate("B", "03-15", "04-15")), JAN1)));

        // A second list the first covers completely adds nothing: equal lists collapse into one.
        final List<SRCRate> list = asList(rate("A", "01-01", "01-31"), rate("B", "02-01", null));
        // copyEntity gives equal ranges in other instances, so the assertSame checks below show
        // that the result keeps the first list's own objects.
        final List<SRCRate> same = merge(list, asList(list.get(0).<SRCRate>copyEntity(), list.get(1).copyEntity()), JAN1);
        assertEquals("A 01-01..01-31, B 02-01..open", show(same));
        assertSame(list.get(0), same.get(0));
        assertSame(list.get(1), same.get(1));
    }

    @Test
    public void withinOneListALaterStartTakesOver() {
        // Rates of one code all cut to the rule's end: each holds until the next one starts.
        assertEquals("A 01-01..05-31, B 06-01..12-31",
                show(merge(asList(rate("A", "01-01", "12-31"), rate("B", "06-01", "12-31")), Collections.emptyList(), JAN1)));
        // With two open rates of the same start, only B, the later one in the list, remains.
        assertEquals("B 01-01..open", show(merge(asList(rate("A", "01-01", null), rate("B", "01-01", null)),
                Collections.emptyList(), JAN1)));
    }

    @Test
    public void zeroRateFillsOnlyTheGapsInWholeDays() {
        final List<SRCRate> rates = asList(rate("A", "01-01", "01-31"), rate("B", "03-01", "03-31"), rate("C", "04-01", "04-30"));
        // Z spans 01-01..06-30 behind three rates with a one-month hole between A and B; it
        // appears only in that hole and after C ends, on whole days.
        assertEquals("A 01-01..01-31, Z 02-01..02-28, B 03-01..03-31, C 04-01..04-30, Z 05-01..06-30",
                show(merge(rates, asList(rate("Z", "01-01", "06-30")), JAN1)));
    }

    @Test
    public void nothingStartsBeforeTheMergeStart() {
        final SRCRate a = rate("A", "01-15", "02-10");
        // O ends 01-20, before the merge start, so it drops out; A is cut to start 02-01, and Z,
        // open at both ends, takes over the day after A ends.
        final List<SRCRate> merged = merge(asList(a), asList(rate("O", "01-01", "01-20"), rate("Z", null, null)), day("02-01"));
        assertEquals("A 02-01..02-10, Z 02-11..open", show(merged));
        assertEquals(day("01-15"), a.getStartDate());
    }

    @Test
    public void labelsAreSetPerListAndANullLabelKeepsTheElementsOwn() {
        final SRCEstablishment notEstablished = SRCEstablishment.builder().isEstablished(false).taxType("X")
                .startDate(day("03-01")).endDate(day("03-31")).build();
        final SRCProductExempt exempt = SRCProductExempt.builder().exempt(true).precedence("1")
                .startDate(day("01-01")).endDate(day("12-31")).build();
        final SRCRule rule = SRCRule.builder().rateCode("RC").startDate(day("01-01")).build();
        // As getRules does: off ranges first, then the rules behind them with a null first label.
        final List<? extends IHasEffectiveDateRange> off = new EntityRangeMerger(asList(notEstablished),
                asList(exempt), JAN1, "notEstablished", "prodExempt").mergeDateRanges();
        // A null first label keeps the labels set by the first merge; the rule, open from 01-01,
        // appears only after the exemption's last day, so it starts the next year.
        final List<? extends IHasEffectiveDateRange> all = new EntityRangeMerger(off, asList(rule), JAN1, null, "rule")
                .mergeDateRanges();
        assertEquals("prodExempt 01-01..02-28, notEstablished 03-01..03-31, prodExempt 04-01..12-31, rule 2022-01-01..open",
                show(all));
        final SRCEstablishment establishment = (SRCEstablishment) all.get(1);
        assertEquals("X", establishment.getTaxType());
        assertEquals(Boolean.FALSE, establishment.getIsEstablished());
        assertEquals(Boolean.TRUE, ((SRCProductExempt) all.get(2)).getExempt());
        assertEquals("RC", ((SRCRule) all.get(3)).getRateCode());

        // The three-argument merger labels nothing.
        final SRCRate labelled = rate("A", "01-01", null);
        labelled.setPrecedence("x");
        // Index 1 is the part of the labelled rate after B ends, and it still carries the "x" set
        // above.
        assertEquals("x", merge(asList(rate("B", "01-01", "01-31")), asList(labelled), JAN1).get(1).getPrecedence());
    }

    @Test
    public void candidateFactoryGivesEachTierFromTheFullInputOfThisAuthority() {
        final SRCAuthority authority = new SRCAuthority();
        authority.setAuthorityKey("K");
        authority.setAuthorityType("T");
        final List<SRCEstablishment> rows = asList(row("key", "K", "T", null), row("other key", "K2", "T", null),
                row("type", null, "T", null), row("other type", null, "U", null), row("zone", null, null, null),
                row("ended", null, null, "01-31"));
        // Authority K has type T. Each call keeps the rows that match the predicate, fit this
        // authority and are still in effect on 02-01: "other key" has another key, "other type"
        // has another type, and "ended" ends 01-31.
        final RangeCandidateFactory<SRCEstablishment> factory = new RangeCandidateFactory<>(rows, day("02-01"), authority);
        // Two rounds show that a call neither uses up nor changes what the next call sees.
        for (int i = 0; i < 2; i++) {
            assertEquals("[key]", names(factory.getCandidates(e -> e.getAuthorityKey() != null)));
            assertEquals("[type]", names(factory.getCandidates(e -> e.getAuthorityKey() == null && e.getAuthorityType() != null)));
            assertEquals("[zone]", names(factory.getCandidates(e -> e.getAuthorityKey() == null && e.getAuthorityType() == null)));
        }
        assertTrue(rows.stream().allMatch(e -> e.getPrecedence() == null));
    }

    private static SRCEstablishment row(final String name, final String key, final String type, final String end) {
        return SRCEstablishment.builder().taxType(name).authorityKey(key).authorityType(type)
                .startDate(JAN1).endDate(day(end)).build();
    }

    private static String names(final List<SRCEstablishment> rows) {
        return rows.stream().map(SRCEstablishment::getTaxType).collect(joining(", ", "[", "]"));
    }
}
