-- Runs on every start after the kiosk tables exist: the change history of operators and
-- properties is written by these triggers.

CREATE OR REPLACE FUNCTION kiosk_operator_change() RETURNS trigger AS $$
BEGIN
    IF TG_OP = 'INSERT' OR ROW(OLD.Name, OLD.DisplayName, OLD.Secret, OLD.Role, OLD.Deleted)
            IS DISTINCT FROM ROW(NEW.Name, NEW.DisplayName, NEW.Secret, NEW.Role, NEW.Deleted) THEN
        INSERT INTO OperatorChange (Operator, Name, DisplayName, Secret, Role, Deleted)
        VALUES (NEW.OperatorId, NEW.Name, NEW.DisplayName, NEW.Secret, NEW.Role, NEW.Deleted);
    END IF;
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS kiosk_operator_change ON Operator;
CREATE TRIGGER kiosk_operator_change AFTER INSERT OR UPDATE ON Operator
    FOR EACH ROW EXECUTE FUNCTION kiosk_operator_change();

CREATE OR REPLACE FUNCTION kiosk_property_change() RETURNS trigger AS $$
BEGIN
    IF TG_OP = 'INSERT' THEN
        INSERT INTO PropertyChange (Property, NewKey, NewValue) VALUES (NEW.PropertyId, NEW.Key, NEW.Value);
    ELSIF ROW(OLD.Key, OLD.Value) IS DISTINCT FROM ROW(NEW.Key, NEW.Value) THEN
        INSERT INTO PropertyChange (Property, OldKey, NewKey, OldValue, NewValue)
        VALUES (NEW.PropertyId, OLD.Key, NEW.Key, OLD.Value, NEW.Value);
    END IF;
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS kiosk_property_change ON Property;
CREATE TRIGGER kiosk_property_change AFTER INSERT OR UPDATE ON Property
    FOR EACH ROW EXECUTE FUNCTION kiosk_property_change();
