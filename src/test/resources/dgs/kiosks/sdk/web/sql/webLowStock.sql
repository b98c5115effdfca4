select name from stock where qty < cast(?=0 as integer) order by name
