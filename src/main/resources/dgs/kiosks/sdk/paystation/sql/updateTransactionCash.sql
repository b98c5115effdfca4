-- Completes the cash snapshot of the closed transactions: the containers' levels now, the change
-- since the start, and what the transaction's cash flow added and gave back (given back as a
-- positive amount).
UPDATE TransactionCash c SET
    Currency = cc.Currency,
    CountAfter = cc.Count,
    SumAfter = cc.Sum,
    CountChange = cc.Count - coalesce(c.CountBefore, 0),
    SumChange = cc.Sum - coalesce(c.SumBefore, 0),
    (CountAdded, SumAdded, CountGivenBack, SumGivenBack) = (
        SELECT coalesce(sum(Change) FILTER (WHERE Change > 0), 0),
               coalesce(sum(Value) FILTER (WHERE Value > 0), 0),
               coalesce(-sum(Change) FILTER (WHERE Change < 0), 0),
               coalesce(-sum(Value) FILTER (WHERE Value < 0), 0)
        FROM CashFlow f
        WHERE f.Transaction = c.Transaction AND f.CashContainer = c.CashContainer),
    Done = now()
FROM CashContainer cc
WHERE c.Done IS NULL AND cc.CashContainerId = c.CashContainer;
