package com.dortevan.persistencelayer.entities.util;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Picks, from the date-range rows found for an authority, the candidates of one specificity tier.
 * Every call filters the full input; rows of another authority key or type and rows ended before
 * the content begin date are left out.
 */
public class RangeCandidateFactory<T extends IHasEffectiveDateRange> {

    private final List<T> candidates;
    private final LocalDateTime contentBeginDate;
    private final IHasAuthority authority;

    public RangeCandidateFactory(final List<T> candidates, final LocalDateTime contentBeginDate,
                                 final IHasAuthority authority) {
        this.candidates = candidates;
        this.contentBeginDate = contentBeginDate;
        this.authority = authority;
    }

    public List<T> getCandidates(final Predicate<T> filter) {
        return candidates.stream()
                .filter(candidate -> candidate.getRangeEnd() == null || !candidate.getRangeEnd().isBefore(contentBeginDate))
                .filter(this::isOfAuthority)
                .filter(filter)
                .collect(Collectors.toList());
    }

    private boolean isOfAuthority(final T candidate) {
        // The rows (SRCEstablishment, SRCProductExempt) expose their own authority key and type as
        // an IHasAuthority; a row set to another authority's key, or with no key another type, is dropped.
        if (!(candidate instanceof IHasAuthority)) {
            return true;
        }
        final IHasAuthority row = (IHasAuthority) candidate;
        if (row.findAuthorityKey() != null) {
            return row.findAuthorityKey().equals(authority.findAuthorityKey());
        }
        return row.findAuthorityType() == null || row.findAuthorityType().equals(authority.findAuthorityType());
    }
}
