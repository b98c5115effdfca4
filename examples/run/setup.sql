-- First operator, devices, cash containers and settings of the example pay station, loaded once
-- after the first start created the tables (see README.md):
--   psql -v ON_ERROR_STOP=1 -v password='Admin1234' -d example_kiosk -f setup.sql
-- The operator "Admin" signs in with that password; the secret is lower(name):sha256-hex(password).
INSERT INTO operator (name, displayname, role, secret)
VALUES ('Admin', 'Administrator', 'Admin', 'admin:' || encode(sha256(convert_to(:'password', 'UTF8')), 'hex'));

-- An emulated note recycler: two recycling drums and a billbox per denomination.
WITH hub AS (INSERT INTO devicehub (name, commdevice, enabled) VALUES ('Note recycler', 'emulated', true) RETURNING devicehubid),
dev AS (INSERT INTO device (devicehub, name, type, implementation)
        SELECT devicehubid, 'Note recycler', 'eu.prideno.sdk.common.cash.BillRecycler', 'eu.prideno.sdk.common.cash.EmulatedBillRecycler'
        FROM hub RETURNING deviceid)
INSERT INTO cashcontainer (device, name, description, value, currency, count, sum, capacity, priority, hardwareindex, replacementzone, replacementcount)
SELECT deviceid, c.* FROM dev, (VALUES
    ('Recycler.1', '10 PLN notes', 1000, 'PLN', 10, 10000, 60, 1, 1, NULL, 0),
    ('Recycler.2', '20 PLN notes', 2000, 'PLN', 5, 10000, 60, 2, 2, NULL, 0),
    ('Billbox', 'Note box', 0, 'PLN', 0, 0, 500, 9, 0, 'Cashbox', 0),
    ('Billbox.1000', 'Note box, 10 PLN', 1000, 'PLN', 0, 0, 0, 9, 0, NULL, 0),
    ('Billbox.2000', 'Note box, 20 PLN', 2000, 'PLN', 0, 0, 0, 9, 0, NULL, 0),
    ('Billbox.5000', 'Note box, 50 PLN', 5000, 'PLN', 0, 0, 0, 9, 0, NULL, 0),
    ('Billbox.10000', 'Note box, 100 PLN', 10000, 'PLN', 0, 0, 0, 9, 0, NULL, 0),
    ('Billbox.20000', 'Note box, 200 PLN', 20000, 'PLN', 0, 0, 0, 9, 0, NULL, 0)
) AS c(name, description, value, currency, count, sum, capacity, priority, hardwareindex, replacementzone, replacementcount);

-- An emulated coin change giver: three hoppers and a cashbox per denomination.
WITH hub AS (INSERT INTO devicehub (name, commdevice, enabled) VALUES ('Change giver', 'emulated', true) RETURNING devicehubid),
dev AS (INSERT INTO device (devicehub, name, type, implementation)
        SELECT devicehubid, 'Change giver', 'eu.prideno.sdk.common.cash.ChangeGiver', 'eu.prideno.sdk.common.cash.EmulatedChangeGiver'
        FROM hub RETURNING deviceid)
INSERT INTO cashcontainer (device, name, description, value, currency, count, sum, capacity, priority, hardwareindex, replacementzone, replacementcount)
SELECT deviceid, c.* FROM dev, (VALUES
    ('Hopper.1', '1 PLN coins', 100, 'PLN', 50, 5000, 500, 1, 1, 'Hopper1x', 50),
    ('Hopper.2', '2 PLN coins', 200, 'PLN', 50, 10000, 500, 2, 2, 'Hopper2x', 50),
    ('Hopper.3', '5 PLN coins', 500, 'PLN', 20, 10000, 300, 3, 3, NULL, 0),
    ('Cashbox', 'Coin box', 0, 'PLN', 0, 0, 1000, 9, 0, 'Cashbox', 0),
    ('Cashbox.50', 'Coin box, 0.50 PLN', 50, 'PLN', 0, 0, 0, 9, 0, NULL, 0),
    ('Cashbox.100', 'Coin box, 1 PLN', 100, 'PLN', 0, 0, 0, 9, 0, NULL, 0),
    ('Cashbox.200', 'Coin box, 2 PLN', 200, 'PLN', 0, 0, 0, 9, 0, NULL, 0),
    ('Cashbox.500', 'Coin box, 5 PLN', 500, 'PLN', 0, 0, 0, 9, 0, NULL, 0)
) AS c(name, description, value, currency, count, sum, capacity, priority, hardwareindex, replacementzone, replacementcount);

-- Ready for customers, both ways of paying on, receipts and reports to the stand-in printer
-- "Receipt" (PNG files in the folder of -Djpos.printer.Receipt.dir).
DELETE FROM property WHERE key IN ('com.ready', 'com.payment.cash.enabled', 'com.payment.card.enabled',
    'com.currency.symbol', 'com.printer.receipts', 'com.printer.reports');
INSERT INTO property (key, value) VALUES
    ('com.ready', 'true'),
    ('com.payment.cash.enabled', 'true'),
    ('com.payment.card.enabled', 'true'),
    ('com.currency.symbol', 'PLN'),
    ('com.printer.receipts', 'jpos:Receipt'),
    ('com.printer.reports', 'jpos:Receipt');
