-- Runs on every start after the paystation tables exist.

-- Every new or changed transaction is queued for the management server.
CREATE OR REPLACE FUNCTION paystation_transaction_change() RETURNS trigger AS $$
BEGIN
    INSERT INTO TransactionChange (Transaction) VALUES (NEW.TransactionId);
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS paystation_transaction_change ON Transaction;
CREATE TRIGGER paystation_transaction_change AFTER INSERT OR UPDATE ON Transaction
    FOR EACH ROW EXECUTE FUNCTION paystation_transaction_change();

-- updateTransactionCash.sql and updateServiceCash.sql look up the cash flow per transaction and
-- per service.
CREATE INDEX IF NOT EXISTS cashflow_transaction ON CashFlow (Transaction, CashContainer);
CREATE INDEX IF NOT EXISTS cashflow_service ON CashFlow (Service, CashContainer);
